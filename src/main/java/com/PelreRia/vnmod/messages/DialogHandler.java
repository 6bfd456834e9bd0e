/*
 * Client-side receiver for DialogMessage: hands the session id, JSON and editar value straight to
 * the proxy's openDialog, without a queue, and sends no reply.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

public class DialogHandler implements IMessageHandler<DialogMessage, IMessage> {

    @Override
    public IMessage onMessage(DialogMessage msg, MessageContext ctx) {
        VNMod.proxy.openDialog(msg.sessionId, msg.json, msg.editar);
        return null;
    }
}
