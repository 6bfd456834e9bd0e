// Stand-in for Minecraft 1.7.10 (client), for building and testing VN Mod only; not part of the mod. It draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private int scale = 1;

    /** The automatic GUI scale: as large as keeps the screen at least 320 x 240. */
    public ScaledResolution(Minecraft mc, int width, int height) {
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
    }

    public int func_78325_e() {
        return scale;
    }
}
