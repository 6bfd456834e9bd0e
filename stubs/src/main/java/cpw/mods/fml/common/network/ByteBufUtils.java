// Stand-in for Forge Mod Loader (Minecraft 1.7.10), for building and testing VN Mod only; not part of the mod.
package cpw.mods.fml.common.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;

/** Strings as a var-int byte length followed by UTF-8. */
public class ByteBufUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String readUTF8String(ByteBuf buf) {
        int len = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            len |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return new String(bytes, UTF8);
    }

    public static void writeUTF8String(ByteBuf buf, String text) {
        byte[] bytes = text.getBytes(UTF8);
        int len = bytes.length;
        while ((len & ~0x7F) != 0) {
            buf.writeByte((len & 0x7F) | 0x80);
            len >>>= 7;
        }
        buf.writeByte(len);
        buf.writeBytes(bytes);
    }
}
