// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.entity;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;
import noppes.npcs.controllers.data.DialogOption;

import java.util.HashMap;

public abstract class EntityNPCInterface extends EntityLiving {
    public DataDisplay display = new DataDisplay();
    /** slot -> dialog option */
    public HashMap<Integer, DialogOption> dialogs = new HashMap<Integer, DialogOption>();

    public EntityNPCInterface(World world) {
        super(world);
    }

    @Override
    public String func_70005_c_() {
        return display.name;
    }
}
