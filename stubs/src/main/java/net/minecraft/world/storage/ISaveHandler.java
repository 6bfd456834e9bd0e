// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.world.storage;

import java.io.File;

public interface ISaveHandler {
    /** The world folder. */
    File func_75765_b();
}
