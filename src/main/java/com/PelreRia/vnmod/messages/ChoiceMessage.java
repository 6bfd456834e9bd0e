/*
 * Carries a player's pick of an alternative in a dialog frame from client to server. The handler
 * captures the sending player and defers DialogActions.handleChoice through TaskQueue, replying
 * with nothing.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.server.DialogActions;
import com.PelreRia.vnmod.server.TaskQueue;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/** Cliente -> Servidor: jogador escolheu a alternativa 'choice' do frame 'frame' da sessao. */
public class ChoiceMessage implements IMessage {

    public int sessionId;
    public int frame;
    public int choice;

    /**
     * The no-argument constructor lets the network layer create an empty instance before fromBytes
     * fills it.
     */
    public ChoiceMessage() {
    }

    public ChoiceMessage(int sessionId, int frame, int choice) {
        this.sessionId = sessionId;
        this.frame = frame;
        this.choice = choice;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        sessionId = buf.readInt();
        // Reads the fields in the same order and widths that toBytes writes them. Frame is a
        // signed 16-bit short and choice a signed byte, so only values in those ranges arrive
        // unchanged.
        frame = buf.readShort();
        choice = buf.readByte();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(sessionId);
        buf.writeShort(frame);
        buf.writeByte(choice);
    }

    public static class ChoiceHandler implements IMessageHandler<ChoiceMessage, IMessage> {
        @Override
        public IMessage onMessage(final ChoiceMessage msg, MessageContext ctx) {
            // The player is taken from the connection inside onMessage and captured, so the queued
            // task acts on whoever sent the packet.
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            TaskQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    DialogActions.handleChoice(player, msg.sessionId, msg.frame, msg.choice);
                }
            });
            return null;
        }
    }
}
