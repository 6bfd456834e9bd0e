/*
 * Tests the server's dialog file editor. A save sent in chunks must be joined and written only
 * when every chunk arrives in order. A player who may not edit must get a DENIED result. The part
 * helper slices the gzip bytes at CHUNK_BYTES boundaries to build each chunk's message, and
 * sendToServer delivers them as the client would.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.ModTestBase;
import com.PelreRia.vnmod.messages.FileMessage;
import com.PelreRia.vnmod.messages.GzipCodec;
import com.PelreRia.vnmod.messages.ResultMessage;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DialogEditorTest extends ModTestBase
{
    /**
     * Builds the OP_SAVE message for chunk `chunk` of `chunks`. Its data is the slice from
     * chunk*CHUNK_BYTES up to (chunk+1)*CHUNK_BYTES, with the upper bound clamped to all.length so
     * the last chunk may be shorter.
     */
    private FileMessage part(int id, String path, byte[] all, int chunk, int chunks)
    {
        FileMessage m = new FileMessage();
        m.id = id;
        m.op = FileMessage.OP_SAVE;
        m.path = path;
        m.chunk = chunk;
        m.chunks = chunks;
        m.data = Arrays.copyOfRange(all, chunk * FileMessage.CHUNK_BYTES,
                Math.min(all.length, (chunk + 1) * FileMessage.CHUNK_BYTES));
        return m;
    }

    @Test
    public void chunkedSavesAreJoinedInOrderAndAGapDropsTheUpload() throws Exception
    {
        EntityPlayerMP dev = host.join("Dev", false); // the single-player owner may edit
        // random text so the gzip stays larger than two chunks
        StringBuilder text = new StringBuilder();
        // Seed 1 gives the same letters, and so the same gzip size, on every run. Random letters
        // compress poorly, so 140000 of them keep the output above two chunks.
        Random random = new Random(1);
        while (text.length() < 140000) text.append((char) ('a' + random.nextInt(26)));
        byte[] gz = GzipCodec.compress("{\"frames\":[{\"text\":\"" + text + "\"}]}");
        // Ceiling division counts a partial last chunk as a whole one. The sends below depend on
        // there being exactly 3 chunks.
        assertEquals(3, (gz.length + FileMessage.CHUNK_BYTES - 1) / FileMessage.CHUNK_BYTES);

        sendToServer(part(1, "grande", gz, 0, 3));
        // Upload id 1 arrives as 0, 2, 1. The out-of-order chunk 2 must drop the upload, so the
        // late chunk 1 cannot complete it.
        sendToServer(part(1, "grande", gz, 2, 3)); // chunk 1 is missing
        sendToServer(part(1, "grande", gz, 1, 3));
        // The dropped upload is silent: it writes no file and sends no ResultMessage at all.
        assertFalse(file("config/vnmod/grande.json").exists());
        assertEquals(null, last(dev, ResultMessage.class));

        // A fresh upload id sends all three chunks in order. The reply carries that same id 2, so
        // the client can match it to its request.
        for (int i = 0; i < 3; i++) sendToServer(part(2, "grande", gz, i, 3));
        ResultMessage reply = last(dev, ResultMessage.class);
        assertEquals(2, reply.id);
        assertEquals(ResultMessage.OK, reply.code);
        // Checking for the plain text shows the file holds the decompressed JSON, not the gzip
        // bytes.
        assertTrue(read("config/vnmod/grande.json").contains(text));
    }

    @Test
    public void onlyThoseWhoMayEditGetAnAnswer() throws Exception
    {
        // A non-op player sends an OP_LIST request with id 7. The test expects a DENIED result
        // instead of silence.
        EntityPlayerMP alex = host.join("Alex", false);
        FileMessage list = new FileMessage();
        list.id = 7;
        list.op = FileMessage.OP_LIST;
        sendToServer(list);
        assertEquals(ResultMessage.DENIED, last(alex, ResultMessage.class).code);
    }
}
