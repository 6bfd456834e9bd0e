// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S29PacketSoundEffect extends Packet {
    private final String sound;

    /** Only the name is kept: the stand-in plays nothing. */
    public S29PacketSoundEffect(String sound, double x, double y, double z, float volume, float pitch) {
        this.sound = sound;
    }

    /** getSoundName */
    public String func_149212_c() {
        return sound;
    }
}
