/*
 * Tells the server that the client closed dialog session sessionId, along with the finished flag.
 * The handler captures the sending player and defers DialogManager.closeDialog through TaskQueue
 * so the close runs outside onMessage. No reply is sent.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.server.DialogManager;
import com.PelreRia.vnmod.server.TaskQueue;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/** Cliente -> Servidor: fecha a sessao 'sessionId'. */
public class FinishMessage implements IMessage {

    public int sessionId;
    /**
     * Sent as a single boolean and passed unchanged as the third argument of closeDialog.
     */
    public boolean finished;

    public FinishMessage() {
    }

    public FinishMessage(int sessionId, boolean finished) {
        this.sessionId = sessionId;
        this.finished = finished;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Reads sessionId, then finished, the exact order toBytes writes them, so changing one
        // side requires changing the other.
        sessionId = buf.readInt();
        finished = buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(sessionId);
        buf.writeBoolean(finished);
    }

    public static class FinishHandler implements IMessageHandler<FinishMessage, IMessage> {
        @Override
        public IMessage onMessage(final FinishMessage msg, MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            TaskQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    DialogManager.closeDialog(player, msg.sessionId, msg.finished);
                }
            });
            return null;
        }
    }
}
