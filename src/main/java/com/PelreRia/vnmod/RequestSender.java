/*
 * Client half of a chunked request/response exchange. send gzips the content, splits it into
 * FileMessage chunks sharing one id, and records a Pend. handleResponse adds the ResultMessage
 * chunks in order, then decompresses the body and reports it. checkTimeouts fails requests older
 * than 15 s. Each path removes the entry before notifying, so a callback fires at most once and
 * late chunks are ignored.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.FileMessage;
import com.PelreRia.vnmod.messages.GzipCodec;
import com.PelreRia.vnmod.messages.ResultMessage;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SideOnly(Side.CLIENT)
public final class RequestSender
{
    /**
     * Measured from when the request was sent, not from the last chunk received.
     */
    private static final long TIMEOUT_MS = 15000L;

    public interface Callback
    {
        void onResult(int code, String message, String body);
    }

    private static final class Pend
    {
        final Callback cb;
        final long sent = System.currentTimeMillis();
        /**
         * buf gathers the response bytes; next is the index of the next expected chunk.
         */
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int next;

        Pend(Callback cb)
        {
            this.cb = cb;
        }
    }

    /**
     * A plain HashMap with no locking; it is meant to be used only from the client thread.
     */
    private static final Map<Integer, Pend> PENDING = new HashMap<Integer, Pend>();
    private static int nextId = 1;

    private RequestSender()
    {
    }

    public static void send(byte op, String path, String target, boolean overwrite, String content, Callback callback)
    {
        int id = nextId++;
        PENDING.put(id, new Pend(callback));
        // Null content still sends a single chunk with empty data, because chunks is at least 1.
        byte[] raw = content == null ? new byte[0] : GzipCodec.compress(content);
        int chunkSize = FileMessage.CHUNK_BYTES;
        // Ceiling division: with a chunk size of 1000 and 2500 bytes there are 3 chunks of 1000,
        // 1000 and 500.
        int chunks = Math.max(1, (raw.length + chunkSize - 1) / chunkSize);
        for (int i = 0; i < chunks; i++)
        {
            FileMessage m = new FileMessage();
            m.id = id;
            m.op = op;
            m.path = path;
            m.target = target;
            m.flag = overwrite;
            m.chunk = i;
            m.chunks = chunks;
            m.data = Arrays.copyOfRange(raw, i * chunkSize, Math.min(raw.length, i * chunkSize + chunkSize));
            VNMod.NETWORK.sendToServer(m);
        }
    }

    static void handleResponse(ResultMessage msg)
    {
        Pend p = PENDING.get(msg.id);
        if (p == null) return;
        // A chunk that is out of order or repeated fails the whole request with code 1.
        if (msg.chunk != p.next)
        {
            PENDING.remove(msg.id);
            notifyCallback(p, 1, "Resposta corrompida.", null);
            return;
        }
        p.buf.write(msg.data, 0, msg.data.length);
        p.next++;
        // Completes once next reaches the chunk count carried by the message.
        if (p.next < msg.chunks) return;
        PENDING.remove(msg.id);
        String content = null;
        // An empty response body is passed on as null content.
        if (p.buf.size() > 0)
        {
            try
            {
                content = GzipCodec.decompress(p.buf.toByteArray(), 8 * 1024 * 1024);
            }
            catch (Exception ex)
            {
                notifyCallback(p, 1, "Resposta invalida do servidor.", null);
                return;
            }
        }
        notifyCallback(p, msg.code, msg.message, content);
    }

    static void checkTimeouts()
    {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Pend>> it = PENDING.entrySet().iterator();
        while (it.hasNext())
        {
            Pend p = it.next().getValue();
            if (now - p.sent > TIMEOUT_MS)
            {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                it.remove();
                notifyCallback(p, 1, "O servidor nao respondeu.", null);
            }
        }
    }

    /**
     * A null message becomes "", and any exception from the callback is printed so it cannot
     * escape into the tick loop.
     */
    private static void notifyCallback(Pend p, int code, String message, String body)
    {
        try
        {
            p.cb.onResult(code, message == null ? "" : message, body);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
