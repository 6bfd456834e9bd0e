// Stand-in for Minecraft Forge 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraftforge.common;

import cpw.mods.fml.common.eventhandler.EventBus;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();
}
