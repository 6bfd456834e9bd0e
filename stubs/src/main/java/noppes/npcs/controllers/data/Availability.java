// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

import net.minecraft.entity.player.EntityPlayer;

/** Who may see a dialog: here, a minimum experience level. */
public class Availability {
    public int minPlayerLevel;

    public boolean isAvailable(EntityPlayer player) {
        return player.field_71068_ca >= minPlayerLevel;
    }
}
