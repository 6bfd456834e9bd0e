// Stand-in for Minecraft Forge 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraftforge.common;

import net.minecraft.server.MinecraftServer;

import java.io.File;

public class DimensionManager {
    /** The world folder of the running server, or null. */
    public static File getCurrentSaveRootDirectory() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        return server == null ? null : server.func_71218_a(0).func_72860_G().func_75765_b();
    }
}
