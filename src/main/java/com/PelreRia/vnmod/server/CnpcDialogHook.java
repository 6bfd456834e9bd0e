package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.Choice;
import com.PelreRia.vnmod.DialogFrame;
import com.PelreRia.vnmod.SoundAction;
import com.PelreRia.vnmod.VNMod;
import com.PelreRia.vnmod.messages.SessionMessage;
import com.PelreRia.vnmod.server.DialogManager.DialogSession;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import noppes.npcs.NoppesUtilPlayer;
import noppes.npcs.NoppesUtilServer;
import noppes.npcs.constants.EnumOptionType;
import noppes.npcs.controllers.DialogController;
import noppes.npcs.controllers.PlayerDataController;
import noppes.npcs.controllers.PlayerQuestController;
import noppes.npcs.controllers.data.Dialog;
import noppes.npcs.controllers.data.DialogOption;
import noppes.npcs.controllers.data.PlayerData;
import noppes.npcs.controllers.data.PlayerDialogData;
import noppes.npcs.controllers.data.QuestData;
import noppes.npcs.entity.EntityDialogNpc;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.scripted.NpcAPI;
import noppes.npcs.scripted.event.NpcEvent;
import noppes.npcs.scripted.event.player.DialogEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The hook that makes dialogs of Custom NPC+ that have a VN version play in VN
 * instead of the normal dialog window.
 */
public final class CnpcDialogHook
{

    /**
     * Shared logger name, so the hook and the dialog index write to the same log.
     */
    private static final Logger LOG = LogManager.getLogger("VNMod");

    /**
     * Whether Custom NPC+ is loaded; null until checked.
     */
    private static Boolean instalado;

    /**
     * NPC that is opening a dialog for each player, with the server tick it was
     * marked on.
     */
    private static final Map<UUID, Object[] /* {cnpc, tick} */> NPC_ABRINDO = new HashMap<>();

    /**
     * The NPC a dialog runs on for each player while a {@code cnpc_opcao} choice is
     * being resolved.
     */
    private static final Map<UUID, Object[] /* {cnpc, tick} */> NPC_DA_ESCOLHA = new HashMap<>();

    /**
     * Per player, a line telling what happened at the last closing of a CNPC dialog
     * played in VN: whether the Dialog Closed ran on a real NPC.
     */
    private static final Map<UUID, String> ULTIMO_FECHAMENTO = new HashMap<>();

    public static String getLastClosedDialog(EntityPlayer player)
    {
        // Null until this player has closed a CNPC dialog played in VN, and again after
        // clearPendingDialogs.
        return ULTIMO_FECHAMENTO.get(player.func_110124_au());
    }

    private static int currentTick()
    {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // With no server running this returns 0, so every marker is stamped 0 and any two stamps
        // compare equal.
        return server == null ? 0 : server.func_71259_af();
    }

    public static boolean isCustomNpcInstalled()
    {
        if (instalado == null)
        {
            // Checked once and cached; hookCustomNpc may later force it to false, and since it is
            // no longer null it is never re-checked.
            instalado = Loader.isModLoaded("customnpcs");
        }
        return instalado;
    }

    /**
     * Registers the event handler on the Custom NPC+ event bus when that mod is
     * loaded. If registering fails, the hook is switched off.
     */
    public static void hookCustomNpc()
    {
        if (!isCustomNpcInstalled())
        {
            return;
        }
        try
        {
            CnpcEventHandler.registerHooks();
            LOG.info("[VNMod] gancho do Custom NPC+ ativo (dialogos com \"cnpc\" abrem no VN)");
        }
        catch (Throwable erro)
        {
            // From here on every check treats Custom NPC+ as absent: canOpenVnDialog returns false
            // and runDialogClosed does nothing.
            instalado = false;
            LOG.error("[VNMod] Custom NPC+ diferente do esperado; dialogos do CNPC nao serao substituidos", erro);
        }
    }

    /**
     * Whether this player can get into a VN session of a dialog with that ID.
     *
     * <p>Asks Custom NPC+ itself, through {@code Dialog.availability.isAvailable}.
     * Always false when Custom NPC+ is not installed.
     */
    public static boolean canOpenVnDialog(EntityPlayer player, int dialogId)
    {
        if (!isCustomNpcInstalled())
        {
            return false;
        }
        return CnpcEventHandler.isDialogAvailable(player, dialogId);
    }

    /**
     * Runs the choice the player made in a dialog of an NPC through the code of
     * Custom NPC+ ({@code NoppesUtilPlayer.dialogSelected}).
     */
    public static void sendOptionSelected(EntityPlayerMP mp, DialogSession session, int slot)
    {
        try
        {
            // Throwable, not Exception, so errors from a Custom NPC+ build with other classes stay
            // here.
            CnpcEventHandler.selectNpcOption(mp, session, slot);
        }
        catch (Throwable erro)
        {
            LOG.error("[VNMod] cnpc_opcao " + slot + " falhou em " + session.dialog, erro);
        }
        // Skipped when the choice already opened another session
        if (DialogManager.getActiveSession(mp) == null && mp.field_71135_a != null)
        {
            VNMod.NETWORK.sendTo(new SessionMessage(session.id), mp);
        }
    }

    /**
     * When the session ends, the NPC is "closing" the dialog: its scripts receive the
     * Dialog Closed event.
     */
    public static void runDialogClosed(EntityPlayerMP mp, DialogSession session)
    {
        // A negative cnpcDialogo marks a session that no replaced CNPC dialog opened; those get no
        // closing event.
        if (session.cnpcDialogo >= 0 && isCustomNpcInstalled())
        {
            try
            {
                CnpcEventHandler.runDialogClosedOnNpc(mp, session);
            }
            catch (Throwable erro)
            {
                LOG.error("[VNMod] Dialog Closed do CNPC+ falhou em " + session.dialog, erro);
            }
        }
    }

    /**
     * The names of the VN dialogs the choices of this dialog can lead to. Empty when
     * they cannot be worked out.
     */
    public static List<String> listOptionDialogs(DialogSession session)
    {
        try
        {
            return CnpcEventHandler.listOptionDialogs(session);
        }
        catch (Throwable erro)
        {
            // Any failure gives an empty list, not a partial one; a cnpc_opcao value that is not a
            // number fails the whole scan.
            return new ArrayList<>();
        }
    }

    /**
     * Forgets the pending NPC markers and the last closing of every player.
     */
    public static void clearPendingDialogs()
    {
        // Leaves CnpcDialogIndex alone; its index and per-player toggles are reset there.
        NPC_ABRINDO.clear();
        NPC_DA_ESCOLHA.clear();
        ULTIMO_FECHAMENTO.clear();
    }

    /**
     * Listens to the events of Custom NPC+; only used when that mod is loaded.
     */
    public static final class CnpcEventHandler
    {
        static void registerHooks()
        {
            // Goes on the Custom NPC+ event bus; only reached after the install check.
            NpcAPI.EVENT_BUS.register(new CnpcEventHandler());
        }

        /**
         * Marks which NPC is opening each dialog for that player.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void aoDialogoDoNpc(NpcEvent.DialogEvent event)
        {
            try
            {
                // Failures are logged and swallowed so they never break the dispatch of the Custom
                // NPC+ event.
                rememberNpcDialog(event);
            }
            catch (Throwable erro)
            {
                LOG.error("[VNMod] gancho do CNPC+ (NpcEvent.DialogEvent)", erro);
            }
        }

        private static void rememberNpcDialog(NpcEvent.DialogEvent event)
        {
            // Canceled and closing events leave no marker; only NPCs of EntityNPCInterface are
            // remembered.
            if (!event.isCanceled() && !event.isClosing() && event.player != null && event.npc != null)
            {
                EntityLiving entity = event.npc.getMCEntity();
                Entity player = event.player.getMCEntity();
                if (entity instanceof EntityNPCInterface && player != null)
                {
                    // One marker per player; a newer event overwrites it, stamped with the current
                    // tick.
                    NPC_ABRINDO.put(player.func_110124_au(), new Object[] {entity, currentTick()});
                }
            }
        }

        /**
         * LOWEST priority, so this runs after the other handlers and sees whether one of them
         * canceled the open.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void aoAbrirDialogo(DialogEvent.DialogOpen event)
        {
            try
            {
                handleDialogOpen(event);
            }
            catch (Throwable erro)
            {
                LOG.error("[VNMod] gancho do CNPC+ (DialogOpen " + event.dialogId + ")", erro);
            }
        }

        private static void handleDialogOpen(DialogEvent.DialogOpen event)
        {
            if (event.player == null)
            {
                return;
            }
            EntityLivingBase entidade = event.player.getMCEntity();
            if (!(entidade instanceof EntityPlayerMP))
            {
                return;
            }
            EntityPlayerMP mp = (EntityPlayerMP) entidade;

            // Removed whether used or not, so a marker from an earlier tick is never picked up
            // later. It counts only when stamped on this same tick: marked on tick 500, opened on
            // tick 501, it is ignored.
            Object[] marca = NPC_ABRINDO.remove(mp.func_110124_au());
            EntityNPCInterface npc = marca != null && (Integer) marca[1] == currentTick()
                    ? (EntityNPCInterface) marca[0]
                    : null;

            // The markers are already consumed above, so a canceled open still clears them.
            if (event.isCanceled())
            {
                // Another handler already canceled the dialog.
                return;
            }

            // No NPC marked on this tick: try the NPC of a cnpc_opcao choice, then the
            // closest NPC that offers this dialog.
            if (npc == null)
            {
                // Also removed on use; selectNpcOption sets it only around its own dialogSelected
                // call.
                Object[] escolha = NPC_DA_ESCOLHA.remove(mp.func_110124_au());
                if (escolha != null && (Integer) escolha[1] == currentTick())
                {
                    npc = (EntityNPCInterface) escolha[0];
                }
                if (npc == null)
                {
                    npc = findNearbyNpcWithDialog(mp, event.dialogId);
                }
            }
            if (npc == null)
            {
                // Dialog opened some other way: use a throwaway dialog NPC at the
                // player's position.
                EntityDialogNpc dialogNpc = new EntityDialogNpc(mp.field_70170_p);
                dialogNpc.display.setName("VN");
                dialogNpc.func_70107_b(mp.field_70165_t, mp.field_70163_u, mp.field_70161_v);
                npc = dialogNpc;
            }

            // Returning without canceling leaves the normal CNPC window to open.
            if (!CnpcDialogIndex.isReplaceEnabled() || CnpcDialogIndex.isDisabledFor(mp))
            {
                return;
            }

            // Null when no VN file claims this dialog ID.
            String name = CnpcDialogIndex.getDialogName(event.dialogId);
            if (name == null)
            {
                return;
            }

            Dialog dialog = DialogController.Instance.dialogs.get(event.dialogId);
            if (dialog == null)
            {
                return;
            }

            DialogLoader.LoadedDialog scene;
            try
            {
                scene = DialogLoader.loadForPlayer(mp, name);
            }
            catch (DialogLoader.DialogException erro)
            {
                // The VN dialog has an error: the CNPC dialog opens instead.
                LOG.warn("[VNMod] dialogo CNPC {} -> {} com erro, abrindo o do CNPC: {}",
                        event.dialogId, name, erro.getMessage());
                return;
            }

            // The VN plays this dialog instead of the normal window.
            event.setCanceled(true);

            // The dialog's rewards are applied in finally, even if opening the session
            // throws.
            LOG.info("[VNMod] dialogo CNPC {} de {} aberto no VN ({}) para {}",
                    event.dialogId, npc.func_70005_c_(), name, mp.func_70005_c_());
            try
            {
                // The throwaway NPC is passed with an empty name.
                DialogSession session = DialogManager.openDialogForNpc(mp, scene,
                        npc instanceof EntityDialogNpc ? "" : npc.func_70005_c_());
                // Remembers the NPC of the dialog: the option actions and the closing
                // of the session run on that NPC.
                if (session != null)
                {
                    session.cnpcDialogo = event.dialogId;
                    session.cnpcNpc = npc;
                    PreloadLinks.preloadAssets(mp, session);
                }
            }
            finally
            {
                // Runs once the event is canceled, whether openDialogForNpc returns a session,
                // returns null or throws.
                applyDialogRewards(mp, npc, dialog);
            }
        }

        /**
         * Applies the dialog's rewards to the player.
         *
         * @param mp The player.
         * @param npc The NPC to set as the one the player is editing.
         * @param dialog The dialog record.
         */
        private static void applyDialogRewards(EntityPlayerMP mp, EntityNPCInterface npc, Dialog dialog)
        {
            // The editing NPC is set last, after the command has run with the NPC's value.
            dialog.factionOptions.addPoints(mp);
            if (dialog.hasQuest())
            {
                PlayerQuestController.addActiveQuest(new QuestData(dialog.getQuest()), mp);
            }
            if (dialog.command != null && !dialog.command.isEmpty())
            {
                NoppesUtilServer.runCommand(mp, npc.func_70005_c_(), dialog.command);
            }
            if (dialog.mail.isValid())
            {
                PlayerDataController.Instance.addPlayerMessage(mp.func_70005_c_(), dialog.mail);
            }
            PlayerData data = PlayerData.get(mp);
            PlayerDialogData dialogData = data.dialogData;
            // Negative IDs are never marked as read; a dialog already read does not set
            // updateClient again.
            if (dialog.id >= 0 && !dialogData.dialogsRead.contains(dialog.id))
            {
                dialogData.dialogsRead.add(dialog.id);
                data.updateClient = true;
            }
            NoppesUtilServer.setEditingNpc(mp, npc);
        }

        /**
         * The closest NPC near the player that has this dialog among its options.
         *
         * @param mp The player.
         * @param dialogId The dialog ID.
         * @return The NPC found, or null.
         */
        @SuppressWarnings("unchecked")
        private static EntityNPCInterface findNearbyNpcWithDialog(EntityPlayerMP mp, int dialogId)
        {
            EntityNPCInterface best = null;
            // Limit of 12 * 12 = 144. The comparison is strict, so of two NPCs at equal distance
            // the first listed is kept.
            double bestDistance = 12 * 12;
            List<EntityNPCInterface> npcs = mp.field_70170_p.func_72872_a(
                    EntityNPCInterface.class, mp.field_70121_D.func_72314_b(12.0, 6.0, 12.0));
            for (EntityNPCInterface npc : npcs)
            {
                // Throwaway dialog NPCs never count as the NPC of a dialog.
                if (npc instanceof EntityDialogNpc || npc.field_70128_L || npc.dialogs == null)
                {
                    continue;
                }
                boolean has = false;
                for (DialogOption opcao : npc.dialogs.values())
                {
                    if (opcao != null && opcao.dialogId == dialogId)
                    {
                        has = true;
                        break;
                    }
                }
                double distance = npc.func_70068_e(mp);
                if (has && distance < bestDistance)
                {
                    bestDistance = distance;
                    best = npc;
                }
            }
            return best;
        }

        /**
         * The names of the VN dialogs this dialog can lead to.
         */
        static List<String> listOptionDialogs(DialogSession session)
        {
            List<String> names = new ArrayList<>();
            Dialog dialog = DialogController.Instance.dialogs.get(session.cnpcDialogo);
            if (dialog == null)
            {
                return names;
            }
            for (DialogFrame frame : session.getScene().frames)
            {
                for (Choice choice : frame.choices)
                {
                    for (SoundAction acao : choice.actions)
                    {
                        if (!"cnpc_opcao".equals(acao.type))
                        {
                            continue;
                        }
                        // The value is trimmed then parsed, so " 2 " is slot 2; a non-number
                        // throws out of the whole method. Two choices reaching the same option add
                        // the same name twice.
                        DialogOption opcao = dialog.options.get(Integer.parseInt(acao.value.trim()));
                        // Only options of type DialogOption lead to another dialog; other kinds
                        // are skipped.
                        if (opcao == null || opcao.optionType != EnumOptionType.DialogOption)
                        {
                            continue;
                        }
                        String name = CnpcDialogIndex.getDialogName(opcao.dialogId);
                        if (name != null)
                        {
                            names.add(name);
                        }
                    }
                }
            }
            return names;
        }

        static boolean isDialogAvailable(EntityPlayer player, int dialogId)
        {
            Dialog dialog = DialogController.Instance.dialogs.get(dialogId);
            // False for an ID Custom NPC+ does not know.
            return dialog != null && dialog.availability.isAvailable(player);
        }

        static void selectNpcOption(EntityPlayerMP mp, DialogSession session, int slot)
        {
            // Sessions not opened through an NPC only log; no choice is run.
            if (!(session.cnpcNpc instanceof EntityNPCInterface) || session.cnpcDialogo < 0)
            {
                LOG.warn("[VNMod] cnpc_opcao em {}, que nao foi aberto por um NPC do CNPC+", session.dialog);
                return;
            }
            EntityNPCInterface npc = (EntityNPCInterface) session.cnpcNpc;
            NoppesUtilServer.setEditingNpc(mp, npc);
            // So that, if this choice chains another dialog, its hook knows the NPC.
            NPC_DA_ESCOLHA.put(mp.func_110124_au(), new Object[] {npc, currentTick()});
            NoppesUtilPlayer.dialogSelected(session.cnpcDialogo, slot, mp, npc);
            // Removed only if dialogSelected returns; if it throws, the marker stays, but the tick
            // check rejects it after this tick.
            NPC_DA_ESCOLHA.remove(mp.func_110124_au());
        }

        static void runDialogClosedOnNpc(EntityPlayerMP mp, DialogSession session)
        {
            // The throwaway EntityDialogNpc counts as no real NPC here.
            if (!(session.cnpcNpc instanceof EntityNPCInterface) || session.cnpcNpc instanceof EntityDialogNpc)
            {
                // No real NPC opened the dialog: there is no NPC to answer the Dialog
                // Closed.
                ULTIMO_FECHAMENTO.put(mp.func_110124_au(),
                        "dialogo " + session.cnpcDialogo + ": sem NPC de verdade, o Dialog Closed nao rodou");
                return;
            }
            EntityNPCInterface npc = (EntityNPCInterface) session.cnpcNpc;
            // Recorded before the call, so it is already set even when dialogSelected throws.
            ULTIMO_FECHAMENTO.put(mp.func_110124_au(),
                    "dialogo " + session.cnpcDialogo + ": Dialog Closed rodou no NPC " + npc.func_70005_c_());
            // Same order as selectNpcOption: editing NPC first, then dialogSelected.
            NoppesUtilServer.setEditingNpc(mp, npc);
            // Option -1 closes the dialog.
            NoppesUtilPlayer.dialogSelected(session.cnpcDialogo, -1, mp, npc);
        }
    }
}
