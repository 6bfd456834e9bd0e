package com.PelreRia.vnmod;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * vn_editor: a right-click on the client opens the dialog browser. The server checks the right to
 * edit on each request (server/DialogEditor).
 */
public class EditorItem extends Item
{
    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player)
    {
        // The right-click runs on the client thread, as openStartScreen needs.
        if (world.field_72995_K)
        {
            VNMod.proxy.openStartScreen();
        }
        return stack;
    }
}
