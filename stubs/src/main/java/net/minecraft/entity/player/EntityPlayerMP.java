// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

import java.util.ArrayList;
import java.util.List;

public class EntityPlayerMP extends EntityPlayer {
    public NetHandlerPlayServer field_71135_a;
    /** Every chat line this player got, in order. */
    public final List<String> chat = new ArrayList<String>();
    private final MinecraftServer server;

    public EntityPlayerMP(MinecraftServer server, World world, GameProfile profile) {
        super(world, profile);
        this.server = server;
    }

    public void func_145747_a(IChatComponent message) {
        chat.add(message.func_150260_c());
    }

    /** Ops may use every level up to 4; others only level 0. */
    public boolean func_70003_b(int level, String command) {
        return server.func_71203_ab().isOp(func_70005_c_()) ? level <= 4 : level <= 0;
    }
}
