// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

import java.util.UUID;

public abstract class Entity {
    public double field_70165_t, field_70163_u, field_70161_v;
    public World field_70170_p;
    public AxisAlignedBB field_70121_D = new AxisAlignedBB(0, 0, 0, 0, 0, 0);
    public boolean field_70128_L;
    protected UUID entityUniqueID = UUID.randomUUID();
    private NBTTagCompound customEntityData;

    public Entity(World world) {
        this.field_70170_p = world;
    }

    public UUID func_110124_au() {
        return entityUniqueID;
    }

    public String func_70005_c_() {
        return getClass().getSimpleName();
    }

    /** setPosition: the box is 0.6 wide and 1.8 high around the feet. */
    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
        field_70121_D = new AxisAlignedBB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    /** getDistanceSqToEntity */
    public double func_70068_e(Entity other) {
        double dx = field_70165_t - other.field_70165_t, dy = field_70163_u - other.field_70163_u,
                dz = field_70161_v - other.field_70161_v;
        return dx * dx + dy * dy + dz * dz;
    }

    /** writeToNBT: the UUID and Forge's entity data. */
    public void func_70109_d(NBTTagCompound nbt) {
        nbt.func_74778_a("UUID", entityUniqueID.toString());
        if (customEntityData != null) nbt.func_74782_a("ForgeData", customEntityData);
    }

    /** Forge: data kept with the entity. */
    public NBTTagCompound getEntityData() {
        if (customEntityData == null) customEntityData = new NBTTagCompound();
        return customEntityData;
    }
}
