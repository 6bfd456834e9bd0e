/*
 * Carries an editor file request from client to server under a correlation id. It holds an
 * operation code, a path and a target, a flag, and one chunk of raw data with its index and the
 * total chunk count. The handler captures the sending player and defers the whole message to
 * DialogEditor.handleRequest through TaskQueue, replying with nothing.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.server.DialogEditor;
import com.PelreRia.vnmod.server.TaskQueue;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Cliente -> servidor: pedido de operacao de arquivo do editor. Os dados podem vir divididos
 * em varios chunks.
 */
public class FileMessage implements IMessage {

    /**
     * Operation codes carried in op. They are sent as given, and nothing in this class checks that
     * a received value is one of them.
     */
    public static final byte OP_LIST = 1, OP_LOAD = 2, OP_SAVE = 3, OP_MKDIR = 4, OP_CLONE = 5,
            OP_DELETE = 6, OP_PLACARES = 7, OP_SEARCH = 8;

    /** Tamanho maximo de payload por mensagem de rede. */
    public static final int CHUNK_BYTES = 30000;

    /** Correlation id do request. */
    public int id;
    public byte op;
    public String path = "";
    public String target = "";
    public boolean flag;
    /**
     * indice deste chunk
     */
    public int chunk;
    /**
     * total de chunks
     */
    public int chunks = 1;
    /**
     * Defaults to an empty array; toBytes writes data.length, so the field must stay non-null.
     */
    public byte[] data = new byte[0];

    public FileMessage() {
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        id = buf.readInt();
        op = buf.readByte();
        path = ByteBufUtils.readUTF8String(buf);
        target = ByteBufUtils.readUTF8String(buf);
        flag = buf.readBoolean();
        // chunk and chunks travel as signed shorts, so only values up to 32767 arrive unchanged.
        chunk = buf.readShort();
        chunks = buf.readShort();
        int n = buf.readInt();
        // A bad length yields an empty data array rather than an exception: negative, above
        // CHUNK_BYTES or beyond the bytes present. The rest of the frame is then left unread.
        if (n < 0 || n > CHUNK_BYTES || n > buf.readableBytes()) n = 0;
        data = new byte[n];
        buf.readBytes(data);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(id);
        buf.writeByte(op);
        // Null strings are sent as "" so the reader always finds a string to read.
        ByteBufUtils.writeUTF8String(buf, path == null ? "" : path);
        ByteBufUtils.writeUTF8String(buf, target == null ? "" : target);
        buf.writeBoolean(flag);
        buf.writeShort(chunk);
        buf.writeShort(chunks);
        buf.writeInt(data.length);
        buf.writeBytes(data);
    }

    public static class FileHandler implements IMessageHandler<FileMessage, IMessage> {
        @Override
        public IMessage onMessage(final FileMessage msg, MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            TaskQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    DialogEditor.handleRequest(player, msg);
                }
            });
            return null;
        }
    }
}
