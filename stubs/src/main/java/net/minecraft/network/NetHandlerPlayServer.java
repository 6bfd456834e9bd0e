// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import net.minecraft.entity.player.EntityPlayerMP;

import java.util.ArrayList;
import java.util.List;

/** A player's connection: what is sent to the player is kept here, in order. */
public class NetHandlerPlayServer {
    public final EntityPlayerMP field_147369_b;
    public final List<Packet> packets = new ArrayList<Packet>();
    public final List<IMessage> received = new ArrayList<IMessage>();

    public NetHandlerPlayServer(EntityPlayerMP player) {
        this.field_147369_b = player;
        player.field_71135_a = this;
    }

    /** sendPacket */
    public void func_147359_a(Packet packet) {
        packets.add(packet);
    }
}
