// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.entity;

import net.minecraft.world.World;

public class EntityCustomNpc extends EntityNPCInterface {
    public EntityCustomNpc(World world) {
        super(world);
    }
}
