// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.item;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.World;

public class Item {
    public static RegistryNamespaced field_150901_e;

    static {
        func_150900_l();
    }

    /** registerItems: the vanilla items the stand-in knows. */
    public static void func_150900_l() {
        field_150901_e = new RegistryNamespaced();
        field_150901_e.func_82595_a("minecraft:diamond", new Item());
        field_150901_e.func_82595_a("minecraft:emerald", new Item());
    }

    /** onItemRightClick */
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        return stack;
    }
}
