// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerConfigurationManager {
    /** playerEntityList */
    public final List field_72404_b = new ArrayList();
    private final Set<String> ops = new HashSet<String>();

    /** The online player with that name, ignoring case, or null. */
    public EntityPlayerMP func_152612_a(String name) {
        for (Object p : field_72404_b) {
            if (((EntityPlayerMP) p).func_70005_c_().equalsIgnoreCase(name)) return (EntityPlayerMP) p;
        }
        return null;
    }

    public void addOp(String name) {
        ops.add(name.toLowerCase());
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }
}
