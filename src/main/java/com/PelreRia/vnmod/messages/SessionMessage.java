/*
 * Carries only a dialog session id from server to client. The handler responds by calling the
 * proxy's closeDialog for that id and sends no reply.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/** Servidor -> cliente: aviso sobre a sessao de dialogo 'sessionId'. */
public class SessionMessage implements IMessage {

    public int sessionId;

    public SessionMessage() {
    }

    public SessionMessage(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The id is the only field, written and read as one int.
        sessionId = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(sessionId);
    }

    public static class SessionHandler implements IMessageHandler<SessionMessage, IMessage> {
        @Override
        public IMessage onMessage(SessionMessage msg, MessageContext ctx) {
            VNMod.proxy.closeDialog(msg.sessionId);
            return null;
        }
    }
}
