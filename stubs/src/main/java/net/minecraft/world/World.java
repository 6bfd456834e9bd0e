// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class World {
    public final boolean field_72995_K;
    public final WorldProvider field_73011_w = new WorldProvider();
    public final List<Entity> field_72996_f = new ArrayList<Entity>();
    private final Scoreboard scoreboard;
    private final File folder;

    public World(File folder, int dimension, boolean remote, Scoreboard scoreboard) {
        this.folder = folder;
        this.field_72995_K = remote;
        this.scoreboard = scoreboard;
        field_73011_w.field_76574_g = dimension;
    }

    public Scoreboard func_96441_U() {
        return scoreboard;
    }

    public ISaveHandler func_72860_G() {
        return new ISaveHandler() {
            public File func_75765_b() {
                return folder;
            }
        };
    }

    /** spawnEntityInWorld: posts EntityJoinWorldEvent; a canceled join adds nothing. */
    public boolean func_72838_d(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this))) return false;
        entity.field_70170_p = this;
        field_72996_f.add(entity);
        return true;
    }

    /** The living entities of that class whose box meets the given box. */
    public List func_72872_a(Class type, AxisAlignedBB box) {
        List<Entity> out = new ArrayList<Entity>();
        for (Entity e : field_72996_f) {
            if (type.isInstance(e) && e.field_70121_D.func_72326_a(box)) out.add(e);
        }
        return out;
    }
}
