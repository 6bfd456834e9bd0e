/*
 * Server's reply to a FileMessage, matched by the same id. split gzips the whole reply text once
 * and cuts the compressed bytes into parts of at most FileMessage.CHUNK_BYTES. Each part repeats
 * the id, code and message and is numbered chunk of chunks. On the client the handler passes each
 * part to the proxy's handleResponse.
 */
package com.PelreRia.vnmod.messages;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Servidor -> cliente: resposta a uma FileMessage. 'data' traz gzip do texto da resposta,
 * dividido em 'chunks' quando excede o tamanho maximo de um pacote de rede.
 */
public class ResultMessage implements IMessage {

    /**
     * Result codes, written as one byte into code.
     */
    public static final byte OK = 0, ERROR = 1, EXISTS = 2, DENIED = 3;

    private static final int MAX_DATA = FileMessage.CHUNK_BYTES;

    public int id;
    public byte code;
    /**
     * mensagem curta, repetida em cada parte
     */
    public String message = "";
    /**
     * gzip da resposta (parte esta)
     */
    public byte[] data = new byte[0];
    /**
     * indice da parte
     */
    public int chunk;
    /**
     * total de partes
     */
    public int chunks = 1;

    public ResultMessage() {
    }

    /**
     * Divide uma resposta grande em varias mensagens prontas para envio.
     */
    public static List<ResultMessage> split(int id, byte code, String message, String content) {
        byte[] full = content == null ? new byte[0] : GzipCodec.compress(content);
        // Ceiling division with a floor of one. For 65000 compressed bytes, (65000 + 29999) /
        // 30000 = 3 parts holding 30000, 30000 and 5000 bytes. A null content still yields one
        // part with no data.
        int total = Math.max(1, (full.length + MAX_DATA - 1) / MAX_DATA);
        List<ResultMessage> parts = new ArrayList<ResultMessage>();
        for (int i = 0; i < total; i++) {
            ResultMessage m = new ResultMessage();
            m.id = id;
            m.code = code;
            m.message = message == null ? "" : message;
            m.chunk = i;
            m.chunks = total;
            int from = i * MAX_DATA;
            // The last part takes only what is left, so no part is padded.
            m.data = Arrays.copyOfRange(full, from, Math.min(full.length, from + MAX_DATA));
            parts.add(m);
        }
        return parts;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        id = buf.readInt();
        code = buf.readByte();
        message = ByteBufUtils.readUTF8String(buf);
        chunk = buf.readShort();
        chunks = buf.readShort();
        int n = buf.readInt();
        // Same guard as in FileMessage: an invalid or oversized length yields empty data instead
        // of an exception.
        if (n < 0 || n > MAX_DATA || n > buf.readableBytes()) n = 0;
        data = new byte[n];
        buf.readBytes(data);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(id);
        buf.writeByte(code);
        // message is written without a null check, so it must be non-null before sending; split
        // and the field default both ensure this.
        ByteBufUtils.writeUTF8String(buf, message);
        buf.writeShort(chunk);
        buf.writeShort(chunks);
        buf.writeInt(data.length);
        buf.writeBytes(data);
    }

    public static class ResultHandler implements IMessageHandler<ResultMessage, IMessage> {
        @Override
        public IMessage onMessage(ResultMessage msg, MessageContext ctx) {
            VNMod.proxy.handleResponse(msg);
            return null;
        }
    }
}
