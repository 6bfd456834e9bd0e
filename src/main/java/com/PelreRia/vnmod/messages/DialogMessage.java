/*
 * Sends a dialog script as JSON from server to client, together with a session id and an optional
 * editar string. On the wire the order is the session id, the editar length and UTF-8 bytes, then
 * the gzip length and gzip bytes. Reading enforces size caps on each part and on the inflated
 * text. Any rejected or broken payload leaves json null instead of throwing.
 */
package com.PelreRia.vnmod.messages;

import cpw.mods.fml.common.network.simpleimpl.IMessage;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DialogMessage implements IMessage {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MAX_COMPRESSED = 1048576;
    /**
     * Cap on the inflated text, 8 MiB, checked while decompressing so a small gzip block cannot
     * expand without limit.
     */
    private static final int MAX_UNCOMPRESSED = 8 * 1024 * 1024;

    public int sessionId;
    public String json;
    /**
     * Vazio quando nao informado.
     */
    public String editar = "";

    public DialogMessage() {
    }

    public DialogMessage(int sessionId, String json) {
        this(sessionId, json, "");
    }

    public DialogMessage(int sessionId, String json, String editar) {
        this.sessionId = sessionId;
        this.json = json;
        // A null editar becomes "" so that toBytes and receivers always see a string.
        this.editar = editar == null ? "" : editar;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        sessionId = buf.readInt();
        int editarLen = buf.readInt();
        // A negative, oversized (over 4096 bytes) or truncated editar length stops reading here
        // with json null, and editar keeps its previous value.
        if (editarLen < 0 || editarLen > 4096 || editarLen > buf.readableBytes()) {
            json = null;
            return;
        }
        byte[] editarBytes = new byte[editarLen];
        buf.readBytes(editarBytes);
        editar = new String(editarBytes, UTF8);
        int len = buf.readInt();
        // Same check for the gzip block, capped at MAX_COMPRESSED bytes. Receivers must treat json
        // == null as a failed message.
        if (len < 0 || len > MAX_COMPRESSED || len > buf.readableBytes()) {
            json = null;
            return;
        }
        byte[] compressed = new byte[len];
        buf.readBytes(compressed);
        try {
            json = new String(decompress(compressed), UTF8);
        } catch (IOException e) {
            json = null;
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        byte[] compressed;
        try {
            // Compression runs before anything is written, so a failure throws while the buffer is
            // still untouched. A null json is sent as an empty string.
            compressed = compress((json == null ? "" : json).getBytes(UTF8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        buf.writeInt(sessionId);
        byte[] editarBytes = (editar == null ? "" : editar).getBytes(UTF8);
        buf.writeInt(editarBytes.length);
        buf.writeBytes(editarBytes);
        buf.writeInt(compressed.length);
        buf.writeBytes(compressed);
    }

    private static byte[] compress(byte[] raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(raw.length / 4 + 64);
        GZIPOutputStream gz = new GZIPOutputStream(bytes);
        gz.write(raw);
        gz.close();
        return bytes.toByteArray();
    }

    private static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data));
        // Six times the input is only a starting capacity; the buffer still grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 6);
        byte[] buf = new byte[8192];
        int total = 0, read;
        try {
            while ((read = gz.read(buf)) > 0) {
                total += read;
                // The running total is checked before writing, so no more than MAX_UNCOMPRESSED
                // bytes are kept. Passing the cap surfaces as IOException, which fromBytes turns
                // into json null.
                if (total > MAX_UNCOMPRESSED) throw new IOException("dialogo grande demais");
                out.write(buf, 0, read);
            }
        } finally {
            gz.close();
        }
        return out.toByteArray();
    }
}
