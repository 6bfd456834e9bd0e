package com.PelreRia.vnmod;

import com.PelreRia.vnmod.server.StoryTest;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * teste_historia: a right-click on the server opens the story tester menu; with shift held it
 * runs the current step at once.
 */
public class StoryBookItem extends Item
{
    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player)
    {
        if (!world.field_72995_K && player instanceof EntityPlayerMP)
        {
            if (player.func_70093_af())
            {
                StoryTest.handleTestItem((EntityPlayerMP) player);
            }
            else
            {
                StoryTest.openStepsMenu((EntityPlayerMP) player);
            }
        }
        return stack;
    }
}
