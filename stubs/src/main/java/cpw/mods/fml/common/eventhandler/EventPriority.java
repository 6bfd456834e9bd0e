// Stand-in for Forge Mod Loader (Minecraft 1.7.10), for building and testing VN Mod only; not part of the mod.
package cpw.mods.fml.common.eventhandler;

/** In the order listeners are called. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
