/*
 * Checks that a Custom NPC+ dialog claimed by a VN scene (the scene's cnpc field equals the dialog
 * id) plays through the mod's dialog messages while the native side effects still apply. The test
 * registers dialogs 10 and 11 in the controller and subscribes itself to the NPC event bus to
 * record closing events. It then opens dialog 10 for a player, follows option 1 into dialog 11,
 * and finishes it. Finally it turns the hook off globally and then for the player alone.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.ModTestBase;
import com.PelreRia.vnmod.messages.ChoiceMessage;
import com.PelreRia.vnmod.messages.DialogMessage;
import com.PelreRia.vnmod.messages.FinishMessage;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import net.minecraft.entity.player.EntityPlayerMP;
import noppes.npcs.NoppesUtilServer;
import noppes.npcs.controllers.DialogController;
import noppes.npcs.controllers.QuestController;
import noppes.npcs.controllers.data.Dialog;
import noppes.npcs.controllers.data.DialogOption;
import noppes.npcs.controllers.data.PlayerData;
import noppes.npcs.controllers.data.Quest;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.scripted.NpcAPI;
import noppes.npcs.scripted.event.NpcEvent;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CnpcDialogHookTest extends ModTestBase
{
    /**
     * Holds "NPC name dialog id" for each closing dialog event, filled by onDialog once the test
     * registers on the event bus.
     */
    private final List<String> closed = new ArrayList<String>();

    @SubscribeEvent
    public void onDialog(NpcEvent.DialogEvent event)
    {
        if (event.isClosing()) closed.add(event.npc.getMCEntity().func_70005_c_() + " " + event.dialogId);
    }

    /**
     * Creates an empty dialog and stores it in the controller's shared map, so lookups by id find
     * it.
     */
    private Dialog dialog(int id)
    {
        Dialog d = new Dialog();
        d.id = id;
        DialogController.Instance.dialogs.put(id, d);
        return d;
    }

    @Test
    public void aClaimedCnpcDialogPlaysInVnWithItsRewardsOptionsAndClosing() throws Exception
    {
        write("config/vnmod/guarda.json", "{'cnpc':10,'frames':[{'text':'Alto la, {npc}!','choices':["
                + "{'text':'passar','actions':[{'type':'cnpc_opcao','value':'1'}]}]}]}");
        write("config/vnmod/portao.json", "{'cnpc':11,'frames':[{'text':'Portao aberto'}]}");
        Dialog guard = dialog(10);
        guard.command = "scoreboard objectives add recompensa dummy";
        guard.quest = 3;
        guard.mail.subject = "Carta";
        Quest quest = new Quest();
        quest.id = 3;
        QuestController.Instance.quests.put(3, quest);
        DialogOption option = new DialogOption();
        option.dialogId = 11;
        guard.options.put(1, option);
        dialog(11);
        NpcAPI.EVENT_BUS.register(this);

        EntityPlayerMP alex = host.join("Alex", true);
        EntityCustomNpc npc = new EntityCustomNpc(host.server.func_71218_a(0));
        npc.display.setName("Guarda");
        // openDialog returns false while the VN scene takes over, and {npc} in the scene text
        // becomes the NPC's display name.
        assertFalse(NoppesUtilServer.openDialog(alex, npc, guard));
        DialogMessage vn = last(alex, DialogMessage.class);
        assertTrue(vn.json.contains("Alto la, Guarda!"));
        // The dialog's command, quest 3 and mail are still applied, and dialog 10 is marked as
        // read.
        assertTrue(host.server.func_71218_a(0).func_96441_U().func_96518_b("recompensa") != null);
        assertTrue(PlayerData.get(alex).questData.activeQuests.containsKey(3));
        assertEquals("Carta", PlayerData.get(alex).mail.get(0).subject);
        assertTrue(PlayerData.get(alex).dialogData.dialogsRead.contains(10));

        // the option slot runs through Custom NPC+, which opens dialog 11: also played in VN
        sendToServer(new ChoiceMessage(vn.sessionId, 0, 0));
        assertTrue(last(alex, DialogMessage.class).json.contains("Portao aberto"));
        // Finishing the VN scene fires one native closing event for dialog 11 on the NPC named
        // Guarda, and the hook keeps a description of it per player.
        sendToServer(new FinishMessage(last(alex, DialogMessage.class).sessionId, true));
        assertEquals("[Guarda 11]", closed.toString());
        assertEquals("dialogo 11: Dialog Closed rodou no NPC Guarda", CnpcDialogHook.getLastClosedDialog(alex));

        // With the switch off globally, or off for this player only, openDialog returns true and
        // no VN scene replaces the dialog.
        run(host.server, "/vndialog cnpc off");
        assertTrue(NoppesUtilServer.openDialog(alex, npc, guard));
        run(host.server, "/vndialog cnpc on");
        run(alex, "/vndialog cnpc eu off");
        assertTrue(NoppesUtilServer.openDialog(alex, npc, guard));
    }
}
