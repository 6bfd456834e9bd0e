// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.entity;

import net.minecraft.world.World;

/** A throwaway NPC that only shows a dialog. */
public class EntityDialogNpc extends EntityNPCInterface {
    public EntityDialogNpc(World world) {
        super(world);
    }
}
