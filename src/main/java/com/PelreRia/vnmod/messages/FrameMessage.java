/*
 * Tells the client which frame a dialog session should move to. The handler passes the session id
 * and frame directly to the proxy's setDialogFrame and sends no reply.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/** Servidor -> cliente: avanca o roteiro ate o frame indicado. */
public class FrameMessage implements IMessage {

    public int sessionId;
    public int frame;

    public FrameMessage() {
    }

    public FrameMessage(int sessionId, int frame) {
        this.sessionId = sessionId;
        this.frame = frame;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        sessionId = buf.readInt();
        // frame travels as a signed 16-bit short, as in ChoiceMessage, so frame numbers must stay
        // within -32768..32767 to arrive unchanged.
        frame = buf.readShort();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(sessionId);
        buf.writeShort(frame);
    }

    public static class FrameHandler implements IMessageHandler<FrameMessage, IMessage> {
        @Override
        public IMessage onMessage(FrameMessage msg, MessageContext ctx) {
            VNMod.proxy.setDialogFrame(msg.sessionId, msg.frame);
            return null;
        }
    }
}
