// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.scripted;

import cpw.mods.fml.common.eventhandler.EventBus;

public class NpcAPI {
    public static final EventBus EVENT_BUS = new EventBus();
}
