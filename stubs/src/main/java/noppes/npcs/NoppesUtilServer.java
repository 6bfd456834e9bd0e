// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;
import noppes.npcs.controllers.data.Dialog;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.scripted.NpcAPI;
import noppes.npcs.scripted.event.NpcEvent;
import noppes.npcs.scripted.event.player.DialogEvent;

import java.util.Map;
import java.util.WeakHashMap;

public class NoppesUtilServer {
    private static final Map<EntityPlayer, EntityNPCInterface> EDITING = new WeakHashMap<EntityPlayer, EntityNPCInterface>();

    public static void setEditingNpc(EntityPlayer player, EntityNPCInterface npc) {
        EDITING.put(player, npc);
    }

    /**
     * What the mod does when an NPC shows a dialog to a player: the NPC's and the player's dialog
     * events are posted; unless one was canceled, the dialog window opens and the dialog is read.
     * @return whether the Custom NPC+ window opened
     */
    public static boolean openDialog(EntityPlayerMP player, EntityNPCInterface npc, Dialog dialog) {
        if (NpcAPI.EVENT_BUS.post(new NpcEvent.DialogEvent(npc, player, dialog.id, false))) return false;
        if (NpcAPI.EVENT_BUS.post(new DialogEvent.DialogOpen(player, dialog.id))) return false;
        setEditingNpc(player, npc);
        return true;
    }

    /** Runs the command as a command sender named after the NPC, at the player; @dp is the player. */
    public static void runCommand(final EntityPlayerMP player, final String name, String command) {
        ICommandSender sender = new ICommandSender() {
            public String func_70005_c_() {
                return name;
            }

            public void func_145747_a(IChatComponent message) {
            }

            public boolean func_70003_b(int level, String cmd) {
                return true;
            }

            public ChunkCoordinates func_82114_b() {
                return player.func_82114_b();
            }

            public World func_130014_f_() {
                return player.field_70170_p;
            }
        };
        MinecraftServer.func_71276_C().func_71187_D().func_71556_a(sender, command.replace("@dp", player.func_70005_c_()));
    }
}
