/*
 * Static helpers that gzip UTF-8 text into bytes and back, with a caller-chosen cap on the
 * inflated size; ResultMessage.split uses compress to build its payload.
 */
package com.PelreRia.vnmod.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compressao/descompressao gzip de texto UTF-8.
 */
public final class GzipCodec {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    private GzipCodec() {
    }

    public static byte[] compress(String text) {
        try {
            // A null text compresses as the empty string, so the result is never null. Any
            // IOException is rethrown unchecked.
            byte[] raw = (text == null ? "" : text).getBytes(UTF8);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(raw.length / 4 + 64);
            GZIPOutputStream gz = new GZIPOutputStream(bytes);
            gz.write(raw);
            gz.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param maxBytes tamanho maximo descomprimido ("bomba de descompressao")
     */
    public static String decompress(byte[] data, int maxBytes) throws IOException {
        GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data));
        // At least 64 bytes of starting capacity, so even empty input gets a usable buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 6));
        byte[] buf = new byte[8192];
        int total = 0, read;
        try {
            while ((read = gz.read(buf)) > 0) {
                // The total is checked before each write, so the output never holds more than
                // maxBytes. Passing the cap throws IOException, and the finally block still closes
                // the stream.
                total += read;
                if (total > maxBytes) throw new IOException("conteudo grande demais");
                out.write(buf, 0, read);
            }
        } finally {
            gz.close();
        }
        return new String(out.toByteArray(), UTF8);
    }
}
