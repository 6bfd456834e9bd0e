// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.util;

public interface IChatComponent {
    /** The text without its click and hover parts (formatting codes kept). */
    String func_150260_c();
}
