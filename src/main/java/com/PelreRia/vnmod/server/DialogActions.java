package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.Choice;
import com.PelreRia.vnmod.DialogFrame;
import com.PelreRia.vnmod.SoundAction;
import com.PelreRia.vnmod.VNMod;
import com.PelreRia.vnmod.messages.SessionMessage;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.MathHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Executa as ações dos diálogos (comandos, mensagens, sons, navegação) e
 * valida as escolhas recebidas do cliente.
 */
public final class DialogActions {

    private static final Logger LOG = LogManager.getLogger("VNMod");

    /** Anti-clique-duplo curto (pacotes duplicados, clique ansioso). */
    private static final long COOLDOWN_MS = 250L;

    /**
     * These codes exist only inside handleChoice.
     */
    private static final int NAV_NEXT = 0, NAV_GOTO = 1, NAV_OPEN = 2, NAV_CLOSE = 3, NAV_CNPC = 4;

    private DialogActions() {}

    // -- Escolhas ------------------------------------------------------------

    /** Trata a escolha de opção enviada pelo cliente. */
    public static void handleChoice(
        final EntityPlayerMP player, final int sessionId, final int frame, final int visibleIndex
    ) {
        // Choices are dropped if the player is dead or has no connection.
        if (player == null || player.field_70128_L || player.field_71135_a == null) return;

        DialogManager.DialogSession session = DialogManager.getSession(player, sessionId);
        if (session == null) return; // pacote antigo de um diálogo fechado

        long now = System.currentTimeMillis();
        // The stamp is set only after the index check, so a packet with a bad index does not start
        // the cooldown.
        if (now - session.lastChoiceAt < COOLDOWN_MS) return; // clique duplo

        // O jogador só responde ao frame onde parou — nada de pular passo.
        List<DialogFrame> frames = session.loaded.scene.frames;
        // This is -1 when no frame with options remains, so every choice is rejected.
        int expected = session.firstVisibleFrame(session.frame);
        if (frame != expected) {
            LOG.debug("[VNMod] escolha ignorada de {}: frame {} (esperado {}) em {}",
                player.func_70005_c_(), frame, expected, session.dialog);
            return;
        }

        // O índice é do subconjunto VISÍVEL, não da lista crua do .json.
        int[] visible = session.visible[frame];
        if (visibleIndex < 0 || visibleIndex >= visible.length) return;
        session.lastChoiceAt = now;

        // This maps a visible index to the raw one. With visible [0, 2], visibleIndex 1 picks choice
        // 2.
        Choice choice = frames.get(frame).choices.get(visible[visibleIndex]);

        // Requisitos podem ter mudado desde que o frame chegou.
        if (!ConditionChecker.isChoiceAvailable(player, choice)) {
            player.func_145747_a(new ChatComponentText(
                "\u00a7cVoce nao atende mais aos requisitos desta opcao."));
            // Reapresenta o frame para o jogador poder escolher outra coisa.
            DialogManager.setFrame(player, session, frame);
            return;
        }

        LOG.info("[VNMod] {} escolheu \"{}\" em {} (frame {})",
            player.func_70005_c_(), stripColorCodes(choice.text), session.dialog, frame + 1);

        // Ações em sequência, na ordem do .json.
        List<SoundAction> actions = choice.actions;
        // An open action here is only recorded. Navigation is decided by the loop below, and this
        // return value is ignored.
        runActions(player, actions, session.dialog, null);

        int nav = NAV_NEXT;
        String navTarget = null;
        // The last navigation action in the list whose conditions pass wins. A later "next" resets
        // to NAV_NEXT. Only the open target gets placeholders; the goto target is used raw.
        for (SoundAction action : actions) {
            if (!ConditionChecker.meetsConditions(player, action.se)) continue;
            if ("open".equals(action.type)) { nav = NAV_OPEN; navTarget = formatText(action.value, player, session.dialog); }
            else if ("goto".equals(action.type)) { nav = NAV_GOTO; navTarget = action.value; }
            else if ("close".equals(action.type)) nav = NAV_CLOSE;
            else if ("next".equals(action.type)) nav = NAV_NEXT;
            else if ("cnpc_opcao".equals(action.type)) { nav = NAV_CNPC; navTarget = action.value.trim(); }
        }

        // As ações podem ter fechado a sessão ou matado o jogador.
        if (DialogManager.getSession(player, sessionId) == null) return;
        if (player.field_70128_L || player.field_71135_a == null) return;

        switch (nav) {
            case NAV_NEXT:
                // This moves to frame+1 even if that frame has no options. The next choice is then
                // checked against firstVisibleFrame.
                if (frame + 1 < frames.size()) DialogManager.setFrame(player, session, frame + 1);
                else DialogManager.cancelDialog(player); // frame FINAL + next = fechar
                break;
            case NAV_GOTO: {
                int index = DialogLoader.frameIndexOf(frames, navTarget);
                if (index < 0) DialogManager.cancelDialog(player); // goto para label sumido: seguro
                else DialogManager.setFrame(player, session, index);
                break;
            }
            case NAV_OPEN:
                try {
                    DialogLoader.LoadedDialog next = DialogLoader.loadForPlayer(player, navTarget);
                    // The new session replaces this one in ACTIVE without running this scene's
                    // onEnd or onEscape.
                    DialogManager.openDialogForNpc(player, next, session.npc); // herda o NPC atual
                } catch (DialogLoader.DialogException ex) {
                    LOG.warn("[VNMod] acao open falhou em {}: {}", session.dialog, ex.getMessage());
                    player.func_145747_a(new ChatComponentText("\u00a7c" + ex.getMessage()));
                    DialogManager.cancelDialog(player);
                }
                break;
            case NAV_CLOSE:
                DialogManager.cancelDialog(player);
                break;
            case NAV_CNPC:
                // Esquece a sessão sem avisar o cliente; a opção vai ao CustomNPCs.
                DialogManager.forgetSession(player, session);
                if (CnpcDialogHook.isCustomNpcInstalled())
                    CnpcDialogHook.sendOptionSelected(player, session, Integer.parseInt(navTarget));
                else VNMod.NETWORK.sendTo(new SessionMessage(session.id), player);
                break;
        }
    }

    // -- Gatilhos (onOpen / onEnd / onEscape) --------------------------------

    /**
     * Condições (se) filtram cada ação; {x}/{y}/{z}/{world}/{player}/{npc}/
     * {dialog} valem em comandos, mensagens e sons. Retorna o destino da ação
     * open encontrada, ou null.
     */
    public static String runActions(
        EntityPlayerMP player, List<SoundAction> actions, String dialogName, String trigger
    ) {
        String openDestination = null;
        // An empty list logs nothing and returns null.
        if (actions == null || actions.isEmpty()) return null;
        if (trigger != null)
            LOG.info("[VNMod] evento \"{}\" de {} para {}", trigger, dialogName, player.func_70005_c_());
        for (SoundAction action : actions) {
            // Ação com condições só roda se todas passarem.
            if (action.se == null || action.se.isEmpty()
                || ConditionChecker.meetsConditions(player, action.se)) {
                String value = formatText(action.value, player, dialogName);
                if ("command".equals(action.type)) {
                    // Sem posição registrada do NPC, o comando é pulado.
                    String command = NpcPositions.resolveTargets(value);
                    // Null means the command cannot be resolved. Only this action is skipped; the
                    // rest still run.
                    if (command == null) {
                        LOG.warn("[VNMod]   comando pulado, NPC sem posicao registrada: {}  [dialogo {}]",
                            value, dialogName);
                        continue;
                    }
                    value = command;
                    // Roda como jogador se as = player; senão pelo console.
                    boolean byPlayer = "player".equals(action.as);
                    boolean success = byPlayer
                        ? CommandRunner.runCommandAsPlayer(player, value)
                        : CommandRunner.runConsoleOrServerCommand(value);
                    // Jamais aborta: segue para a próxima ação e avisa no log.
                    if (success)
                        LOG.info("[VNMod]   comando ({}) OK: {}", byPlayer ? "jogador" : "console", value);
                    else LOG.warn("[VNMod]   comando ({}) FALHOU: {}  [dialogo {}, jogador {}]",
                        byPlayer ? "jogador" : "console", value, dialogName, player.func_70005_c_());
                } else if ("message".equals(action.type)) {
                    // Every '&' becomes '§', including literal ampersands.
                    player.func_145747_a(new ChatComponentText(value.replace('&', '\u00a7')));
                } else if ("sound".equals(action.type)) {
                    if (player.field_71135_a != null)
                        player.field_71135_a.func_147359_a(new S29PacketSoundEffect(
                            value, player.field_70165_t, player.field_70163_u, player.field_70161_v,
                            action.volume, action.pitch));
                } else if ("open".equals(action.type)) {
                    // The last passing open wins. It is not run here but returned to the caller.
                    openDestination = value;
                }
            }
        }
        return openDestination;
    }

    /** Substitui {player} {npc} {x} {y} {z} {world} {dialog}; pass-through sem '{'. */
    static String formatText(String text, EntityPlayerMP player, String dialogName) {
        // Null text comes back as "".
        if (text == null || text.indexOf('{') < 0) return text == null ? "" : text;
        return text
            .replace("{player}", player.func_70005_c_())
            .replace("{npc}", DialogManager.getNpcName(player))
            .replace("{x}", String.valueOf(MathHelper.func_76128_c(player.field_70165_t)))
            .replace("{y}", String.valueOf(MathHelper.func_76128_c(player.field_70163_u)))
            .replace("{z}", String.valueOf(MathHelper.func_76128_c(player.field_70161_v)))
            .replace("{world}", String.valueOf(player.field_71093_bK))
            .replace("{dialog}", dialogName);
    }

    /** Códigos &amp; ou § removidos (log de escolha). */
    private static String stripColorCodes(String text) {
        // Only '&' or '§' followed by a valid code character is removed; "&z" stays.
        return text == null ? "" : text.replaceAll("[&\u00A7][0-9a-fk-orA-FK-OR]", "");
    }
}
