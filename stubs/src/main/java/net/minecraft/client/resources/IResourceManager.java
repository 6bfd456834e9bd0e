// Stand-in for Minecraft 1.7.10 (client), for building and testing VN Mod only; not part of the mod. It draws nothing.
package net.minecraft.client.resources;

import net.minecraft.util.ResourceLocation;

import java.io.IOException;

public interface IResourceManager {
    IResource func_110536_a(ResourceLocation location) throws IOException;
}
