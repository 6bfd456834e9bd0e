// Stand-in for Minecraft Forge 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraftforge.event.entity.living;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.EntityLivingBase;

public class LivingDeathEvent extends Event {
    public final EntityLivingBase entityLiving;

    public LivingDeathEvent(EntityLivingBase entity) {
        this.entityLiving = entity;
    }
}
