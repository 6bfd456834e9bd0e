// Stand-in for Minecraft 1.7.10 (client), for building and testing VN Mod only; not part of the mod. It draws nothing.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

/** An image uploaded as a texture (the stand-in keeps only its size). */
public class DynamicTexture {
    public final int width, height;

    public DynamicTexture(BufferedImage image) {
        width = image.getWidth();
        height = image.getHeight();
    }
}
