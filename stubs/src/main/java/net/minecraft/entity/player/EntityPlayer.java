// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase implements ICommandSender {
    public InventoryPlayer field_71071_by = new InventoryPlayer();
    public int field_71068_ca;
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    public int field_71093_bK;
    /** Sneaking, as the client reports it. */
    public boolean sneaking;
    private final GameProfile profile;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.entityUniqueID = profile.getId();
    }

    public String func_70005_c_() {
        return profile.getName();
    }

    /** isSneaking */
    public boolean func_70093_af() {
        // A plain field here; the game reads this flag from the entity's data watcher.
        return sneaking;
    }

    public ChunkCoordinates func_82114_b() {
        return new ChunkCoordinates(MathHelper.func_76128_c(field_70165_t), MathHelper.func_76128_c(field_70163_u + 0.5),
                MathHelper.func_76128_c(field_70161_v));
    }

    public World func_130014_f_() {
        return field_70170_p;
    }
}
