// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

import net.minecraft.entity.player.EntityPlayer;

/** Faction points a dialog gives: the stand-in has no factions, so there are none to add. */
public class FactionOptions {
    public void addPoints(EntityPlayer player) {
    }
}
