// Stand-in for Minecraft 1.7.10 (client), for building and testing VN Mod only; not part of the mod. It draws nothing.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<ResourceLocation, DynamicTexture>();
    private final Map<String, Integer> counters = new HashMap<String, Integer>();
    /** bindTexture */
    public void func_110577_a(ResourceLocation location) {
    }

    /** getDynamicTextureLocation: registers the texture under a new name */
    public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        Integer n = counters.get(name);
        n = n == null ? 1 : n + 1;
        counters.put(name, n);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + name + "_" + n);
        textures.put(location, texture);
        return location;
    }
}
