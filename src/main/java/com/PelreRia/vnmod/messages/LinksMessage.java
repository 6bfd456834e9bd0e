/*
 * Sends a list of link strings from server to client, and the handler hands it to the proxy's
 * preloadLinks. Both writing and reading keep at most MAX entries.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * Servidor -> cliente: lista de links, limitada a MAX.
 */
public class LinksMessage implements IMessage {

    public static final int MAX = 64;

    public List<String> links = new ArrayList<String>();

    public LinksMessage() {
    }

    public LinksMessage(List<String> links) {
        this.links = links;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The count is read as a signed short and capped at MAX, and a negative count gives an
        // empty list. Example: a count of 100 reads 64 strings.
        int n = Math.min(buf.readShort(), MAX);
        links = new ArrayList<String>(n);
        for (int i = 0; i < n; i++) links.add(ByteBufUtils.readUTF8String(buf));
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // Entries past MAX are dropped when writing, so a 70-link list sends only its first 64.
        int n = Math.min(links.size(), MAX);
        buf.writeShort(n);
        for (int i = 0; i < n; i++) ByteBufUtils.writeUTF8String(buf, links.get(i));
    }

    public static class LinksHandler implements IMessageHandler<LinksMessage, IMessage> {
        @Override
        public IMessage onMessage(LinksMessage msg, MessageContext ctx) {
            VNMod.proxy.preloadLinks(msg.links);
            return null;
        }
    }
}
