// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs;

import net.minecraft.entity.player.EntityPlayerMP;
import noppes.npcs.constants.EnumOptionType;
import noppes.npcs.controllers.DialogController;
import noppes.npcs.controllers.data.Dialog;
import noppes.npcs.controllers.data.DialogOption;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.scripted.NpcAPI;
import noppes.npcs.scripted.event.NpcEvent;

public class NoppesUtilPlayer {
    /**
     * A player picked an option of a dialog. Slot -1 closes the dialog (the NPC gets the closing
     * event); a DialogOption opens its dialog; a CommandBlock option runs its command.
     */
    public static void dialogSelected(int dialogId, int slot, EntityPlayerMP player, EntityNPCInterface npc) {
        Dialog dialog = DialogController.Instance.dialogs.get(dialogId);
        if (dialog == null) return;
        if (slot == -1) {
            NpcAPI.EVENT_BUS.post(new NpcEvent.DialogEvent(npc, player, dialogId, true));
            return;
        }
        DialogOption option = dialog.options.get(slot);
        if (option == null) return;
        if (option.optionType == EnumOptionType.DialogOption) {
            Dialog next = DialogController.Instance.dialogs.get(option.dialogId);
            if (next != null) NoppesUtilServer.openDialog(player, npc, next);
        } else if (option.optionType == EnumOptionType.CommandBlock) {
            NoppesUtilServer.runCommand(player, npc.func_70005_c_(), option.command);
        }
    }
}
