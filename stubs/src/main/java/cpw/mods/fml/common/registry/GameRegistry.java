// Stand-in for Forge Mod Loader (Minecraft 1.7.10), for building and testing VN Mod only; not part of the mod.
package cpw.mods.fml.common.registry;

import net.minecraft.item.Item;

public class GameRegistry {
    /** The host sets the id of the mod whose handlers run, as FML's active mod container. */
    public static String activeModId = "minecraft";

    public static void registerItem(Item item, String name) {
        Item.field_150901_e.func_82595_a(activeModId + ":" + name, item);
    }
}
