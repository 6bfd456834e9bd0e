// Stand-in for Forge Mod Loader (Minecraft 1.7.10), for building and testing VN Mod only; not part of the mod.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private final EventBus bus = new EventBus();

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    /** The FML bus: ticks, logins, logouts, dimension changes, disconnection. */
    public EventBus bus() {
        return bus;
    }
}
