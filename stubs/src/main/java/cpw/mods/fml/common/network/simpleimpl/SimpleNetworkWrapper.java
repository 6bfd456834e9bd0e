// Stand-in for Forge Mod Loader (Minecraft 1.7.10), for building and testing VN Mod only; not part of the mod.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;

import java.util.HashMap;
import java.util.Map;

/**
 * One channel. Every message is encoded with toBytes, prefixed with its discriminator, and decoded
 * into a new instance with fromBytes before the receiving side's handler gets it. Messages to the
 * local client's player reach the client handlers; every message to a player is also kept on that
 * player's connection.
 */
public class SimpleNetworkWrapper {
    private final String name;
    private final Map<Class<?>, Integer> discriminators = new HashMap<Class<?>, Integer>();
    private final Map<Integer, Class<? extends IMessage>> types = new HashMap<Integer, Class<? extends IMessage>>();
    private final Map<Side, Map<Integer, IMessageHandler>> handlers = new HashMap<Side, Map<Integer, IMessageHandler>>();

    public SimpleNetworkWrapper(String name) {
        this.name = name;
        handlers.put(Side.CLIENT, new HashMap<Integer, IMessageHandler>());
        handlers.put(Side.SERVER, new HashMap<Integer, IMessageHandler>());
    }

    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> type, int discriminator, Side side) {
        Class<? extends IMessage> known = types.get(discriminator);
        if (known != null && known != type) {
            throw new IllegalArgumentException(name + ": discriminator " + discriminator + " already used by " + known);
        }
        types.put(discriminator, type);
        discriminators.put(type, discriminator);
        try {
            handlers.get(side).put(discriminator, handler.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Encodes and decodes the message as the wire would. */
    private IMessage transfer(IMessage message) {
        Integer disc = discriminators.get(message.getClass());
        if (disc == null) throw new IllegalArgumentException(name + ": unregistered " + message.getClass());
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(disc);
        message.toBytes(buf);
        try {
            IMessage copy = types.get((int) buf.readByte()).newInstance();
            copy.fromBytes(buf);
            return copy;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void deliver(IMessage message, Side side, MessageContext ctx) {
        IMessageHandler handler = handlers.get(side).get(discriminators.get(message.getClass()));
        if (handler != null) handler.onMessage(message, ctx);
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        IMessage received = transfer(message);
        player.field_71135_a.received.add(received);
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71439_g == player) {
            deliver(received, Side.CLIENT, new MessageContext(null));
        }
    }

    /** From the local client: handled by the server as sent by the local player. */
    public void sendToServer(IMessage message) {
        IMessage received = transfer(message);
        EntityPlayerMP player = (EntityPlayerMP) Minecraft.func_71410_x().field_71439_g;
        deliver(received, Side.SERVER, new MessageContext(player.field_71135_a));
    }
}
