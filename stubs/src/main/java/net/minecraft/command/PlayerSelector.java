// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.command;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChunkCoordinates;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayerSelector {
    private static final Random RANDOM = new Random();

    /**
     * matchPlayers: @p the player nearest to the sender, @a everyone, @r one at random. Null when
     * the text is not a selector.
     */
    public static EntityPlayerMP[] func_82380_c(ICommandSender sender, String text) {
        if (!text.matches("@[par](\\[.*\\])?")) return null;
        List<EntityPlayerMP> all = new ArrayList<EntityPlayerMP>();
        for (Object p : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) all.add((EntityPlayerMP) p);
        if (all.isEmpty() || text.charAt(1) == 'a') return all.toArray(new EntityPlayerMP[0]);
        if (text.charAt(1) == 'r') return new EntityPlayerMP[] {all.get(RANDOM.nextInt(all.size()))};
        ChunkCoordinates at = sender.func_82114_b();
        EntityPlayerMP nearest = null;
        double best = Double.MAX_VALUE;
        for (EntityPlayerMP p : all) {
            double dx = p.field_70165_t - at.field_71574_a, dy = p.field_70163_u - at.field_71572_b,
                    dz = p.field_70161_v - at.field_71573_c;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        return new EntityPlayerMP[] {nearest};
    }
}
