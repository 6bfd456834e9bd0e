// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.world;

public class WorldProvider {
    public int field_76574_g;
}
