/*
 * Runs the /vndialog server command. func_71515_b hands the arguments to dispatch, which picks a
 * subcommand from the first word; any unknown word is treated as the name of a dialog to open.
 * Opening and closing find their target players through resolvePlayers, load dialogs through
 * DialogLoader and pass them to DialogManager. The other subcommands report on, or change, state
 * held in DialogLoader, ScoreboardKeys, NpcPositions and CnpcDialogIndex. Replies go to the sender
 * as chat text coloured with section-sign codes; failures from senders that are not players are
 * also written to the log.
 */
package com.PelreRia.vnmod.command;

import com.PelreRia.vnmod.server.CnpcDialogHook;
import com.PelreRia.vnmod.server.CnpcDialogIndex;
import com.PelreRia.vnmod.server.DialogLoader;
import com.PelreRia.vnmod.server.DialogManager;
import com.PelreRia.vnmod.server.NpcPositions;
import com.PelreRia.vnmod.server.ScoreboardKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.PlayerSelector;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChunkCoordinates;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@code /vndialog} — abre, fecha e lista dialogos VN, limpa o cache e cuida dos
 * NPCs da historia e da integracao com o Custom NPC+.
 *
 * <p>Jogadores precisam do nivel de permissao 2; console e command block sempre
 * tem acesso ({@code canCommandSenderUseCommand} retorna true para eles).</p>
 */
public class DialogCommand extends CommandBase {

    /**
     * Receives failures from senders that are not players, and per-player dialog resolution
     * errors.
     */
    private static final Logger LOG = LogManager.getLogger("VNMod");

    /**
     * Words offered when completing the first argument. dispatch also accepts help, which is not
     * listed here, and takes any other word as a dialog name.
     */
    private static final String[] SUBCOMMANDS = {
            "open", "close", "list", "reload", "placares", "npcs", "aqui", "cnpc"
    };

    @Override
    public String func_71517_b() {
        return "vndialog";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/vndialog <open|close|list|reload> ...";
    }

    /** Nivel de permissao exigido de jogadores. */
    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // command block sempre passa; permissao so e exigida de jogador humano
        if (!(sender instanceof EntityPlayer)) return true;
        // A player is checked against level 2 for this command's name, so a player at level 0 is
        // refused. Console and command blocks returned true above and never reach this check.
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // dispatch is wrapped only to add logging; the exception is rethrown unchanged.
        try {
            dispatch(sender, args);
        } catch (CommandException e) {
            if (!(sender instanceof EntityPlayer)) {
                // remetente sem chat visivel: registra a falha tambem no log
                LOG.warn("/vndialog " + join(args) + " falhou (remetente "
                        + sender.getClass().getName() + " \"" + sender.func_70005_c_()
                        + "\"): " + e.getMessage());
            }
            throw e; // continua saindo pro chat do jogador como um comando vanilla
        }
    }

    private void dispatch(ICommandSender sender, String[] args) {
        if (args.length == 0) {
            help(sender);
            return;
        }
        // Only this copy is lowercased, so subcommand words match in any case while the dialog
        // name in args keeps its own case.
        String sub = args[0].toLowerCase();
        if (sub.equals("open")) {
            open(sender, args, 1);
        } else if (sub.equals("close")) {
            close(sender, args);
        } else if (sub.equals("list")) {
            list(sender, args);
        } else if (sub.equals("reload")) {
            reload(sender);
        } else if (sub.equals("placares")) {
            listScoreboards(sender);
        } else if (sub.equals("npcs")) {
            listNpcs(sender);
        } else if (sub.equals("aqui")) {
            here(sender, args);
        } else if (sub.equals("cnpc")) {
            cnpc(sender, args);
        } else if (sub.equals("help")) {
            help(sender);
        } else {
            // With index 0 the first word is the dialog and the second the player, e.g. /vndialog
            // intro Steve.
            open(sender, args, 0); // atalho: /vndialog <dialogo>
        }
    }

    /**
     * i is the index of the dialog name once npc= arguments are removed: 1 for /vndialog open, 0
     * for the shortcut.
     */
    private void open(ICommandSender sender, String[] args, int i) {
        String npcName = "";
        List<String> list = new ArrayList<String>();
        // Every npc=Name argument is taken out wherever it appears, so it never shifts the dialog
        // or player positions. If several are given the last one wins, and underscores become
        // spaces: npc=Old_Man gives "Old Man". A bare npc= is only four characters long, so it
        // stays as a positional argument.
        for (String arg : args) {
            if (arg.length() > 4
                    && arg.substring(0, 4).equalsIgnoreCase("npc=")) {
                npcName = arg.substring(4).replace('_', ' ');
            } else {
                list.add(arg);
            }
        }
        args = list.toArray(new String[0]);
        // A word must remain at index i. For example, /vndialog open npc=X leaves only [open] and
        // ends in the usage error.
        if (args.length <= i)
            throw new WrongUsageException("/vndialog open <dialogo> [jogador] [npc=Nome]");

        // Targets are resolved before the file is loaded, so a bad player argument, taken right
        // after the dialog name, stops the command even when the dialog exists.
        List<EntityPlayerMP> players = resolvePlayers(sender, args, i + 1);

        // resolve o nome uma vez so, pra erro de "arquivo nao encontrado" ser unico
        DialogLoader.LoadedDialog base;
        try {
            // If this load fails, nothing opens for anyone.
            base = DialogLoader.loadDialog(args[i]);
        } catch (DialogLoader.DialogException e) {
            sendMessage(sender, "\u00a7c" + e.getMessage());
            // The sender still gets the red message. A sender that is not a player also logs it
            // and relays it to each target that passes the level-2 permission check.
            if (!(sender instanceof EntityPlayer)) {
                // avisa no log e os operadores entre os alvos
                LOG.warn("/vndialog open " + args[i] + ": " + e.getMessage());
                for (EntityPlayerMP p : players) {
                    if (p.func_70003_b(2, "")) {
                        sendMessage(p, "\u00a7c[VN] " + e.getMessage());
                    }
                }
            }
            return;
        }

        for (EntityPlayerMP player : players) {
            // versao do dialogo resolvida para cada jogador; em erro usa a base
            DialogLoader.LoadedDialog resolved = base;
            try {
                resolved = DialogLoader.loadForPlayer(player, args[i]);
            } catch (DialogLoader.DialogException e) {
                LOG.warn("/vndialog open " + args[i] + " (" + player.func_70005_c_() +
                        "): " + e.getMessage());
            }
            // npcName is empty when no npc= argument was given; the same value is used for every
            // target.
            DialogManager.openDialogForNpc(player, resolved, npcName);
        }
        // The confirmation is skipped only when the single target is the sender; a command block,
        // or a call with several targets, always gets it.
        if (players.size() != 1 || players.get(0) != sender) {
            sendMessage(sender, "\u00a7aDialogo \u00a7f" + base.name
                    + "\u00a7a aberto para " + describePlayers(players) + ".");
        }
    }

    private void close(ICommandSender sender, String[] args) {
        List<EntityPlayerMP> players = resolvePlayers(sender, args, 1);
        int fechados = 0;
        for (EntityPlayerMP player : players) {
            if (DialogManager.cancelDialog(player)) fechados++;
        }
        sendMessage(sender, fechados == 0
                ? "\u00a7eNenhum dialogo aberto para " + describePlayers(players) + "."
                : "\u00a7aDialogo fechado para " + fechados + " jogador(es).");
    }

    private void list(ICommandSender sender, String[] args) {
        // The folder filter is optional. When it is empty the header shows just config/vnmod/.
        String filter = args.length > 1 ? args[1] : "";
        List<String> names;
        try {
            names = DialogLoader.listFolder(filter);
        } catch (DialogLoader.DialogException e) {
            sendMessage(sender, "\u00a7c" + e.getMessage());
            return;
        }
        sendMessage(sender, "\u00a76Dialogos em \u00a7fconfig/vnmod/"
                + (filter.isEmpty() ? "" : DialogLoader.normalizeName(filter) + "/")
                + " \u00a77(" + names.size() + ")");
        if (names.isEmpty()) {
            sendMessage(sender, "\u00a77  (vazio)");
            return;
        }
        for (String name : names) {
            // Entries ending in / are folders, shown in yellow; every other entry is a dialog
            // name.
            sendMessage(sender, name.endsWith("/")
                    ? "\u00a7e  [pasta] " + name
                    : "\u00a7f  " + name);
        }
    }

    private void reload(ICommandSender sender) {
        // clearCache returns how many cached dialogs were dropped.
        int cached = DialogLoader.clearCache();
        sendMessage(sender, "\u00a7aCache limpo (" + cached
                + " dialogo(s)). Os arquivos serao relidos na proxima abertura.");

        // Reload also creates any missing scoreboard objectives. Only the names created now are
        // reported.
        List<String> criados = ScoreboardKeys.createScoreboardObjectives();
        if (!criados.isEmpty()) {
            sendMessage(sender, "\u00a7aPlacares criados: \u00a7f" + criados);
        }

        // Reports the current Custom NPC+ count, then each index warning in yellow.
        List<String> warnings = CnpcDialogIndex.getWarnings();
        sendMessage(sender, "\u00a7aDialogos do Custom NPC+ com versao VN: \u00a7f"
                + CnpcDialogIndex.getDialogCount());
        for (String warning : warnings) {
            sendMessage(sender, "\u00a7e" + warning);
        }
    }

    /**
     * {@code /vndialog cnpc [on|off|eu on|eu off]} — liga/desliga os dialogos do
     * Custom NPC+ abrindo no VN, para todos ou so para quem mandou, e mostra o
     * estado atual.
     */
    private void cnpc(ICommandSender sender, String[] args) {
        // The second word, lowercased. It is empty when absent, which means only show the status.
        String arg = args.length > 1 ? args[1].toLowerCase() : "";

        // on and off change the global switch and then fall through to the status report, so the
        // reply shows the new state.
        if (arg.equals("on") || arg.equals("off")) {
            CnpcDialogIndex.setReplaceEnabled(arg.equals("on"));
        } else if (arg.equals("eu") && args.length > 2 && sender instanceof EntityPlayer) {
            // liga/desliga so para quem mandou
            boolean ligar = args[2].equalsIgnoreCase("on");
            CnpcDialogIndex.setDisabledFor((EntityPlayer) sender, !ligar);
            sendMessage(sender, ligar
                    ? "\u00a7aVoce volta a ver os dialogos do CNPC no VN."
                    : "\u00a7eVoce vera os dialogos originais do CNPC (ate o servidor reiniciar).");
            return;
        } else if (!arg.isEmpty()) {
            sendMessage(sender, "\u00a7cUso: /vndialog cnpc [on|off|eu on|eu off]");
            return;
        }

        // Checked after on/off has already changed the switch, so the report is refused when
        // Custom NPC+ is absent even though the switch was set.
        if (!CnpcDialogHook.isCustomNpcInstalled()) {
            sendMessage(sender, "\u00a7cCustom NPC+ nao esta instalado.");
            return;
        }

        boolean ligado = CnpcDialogIndex.isReplaceEnabled();
        sendMessage(sender, "\u00a76Dialogos do CNPC no VN: "
                + (ligado ? "\u00a7aLIGADO" : "\u00a7cDESLIGADO")
                + " \u00a77(" + CnpcDialogIndex.getDialogCount() + " com versao VN)");

        // lembra quem desligou so para si
        if (sender instanceof EntityPlayer && CnpcDialogIndex.isDisabledFor((EntityPlayer) sender)) {
            sendMessage(sender, "\u00a7eDesligado so para voce (/vndialog cnpc eu on).");
        }

        // ultimo dialogo do CNPC fechado por quem mandou
        if (sender instanceof EntityPlayer) {
            // null means no closed dialog is known for this player, and the line is left out.
            String ultimo = CnpcDialogHook.getLastClosedDialog((EntityPlayer) sender);
            if (ultimo != null) {
                sendMessage(sender, "\u00a77Ultimo fechamento: " + ultimo);
            }
        }

        for (String warning : CnpcDialogIndex.getWarnings()) {
            sendMessage(sender, "\u00a7e" + warning);
        }
    }

    /**
     * {@code /vndialog aqui <mapa/npc>} — registra a posicao de quem mandou
     * (jogador ou command block) como a posicao do NPC da historia informado.
     */
    private void here(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender, "\u00a7cUso: /vndialog aqui <mapa/npc>");
            return;
        }
        // Every occurrence of historia/npc/ is removed, so historia/npc/vila/ferreiro and
        // vila/ferreiro are stored under the same key.
        String path = args[1].replace("historia/npc/", "");
        ChunkCoordinates pos = sender.func_82114_b();
        // Both the position and the world are required, because the world supplies the dimension
        // id stored with the coordinates.
        if (pos == null || sender.func_130014_f_() == null) {
            sendMessage(sender, "\u00a7cSem posicao.");
            return;
        }
        // setPosition returns true for a new entry. The sender's name is passed along with x, y, z
        // and the dimension.
        boolean novo = NpcPositions.setPosition(path,
                pos.field_71574_a, pos.field_71572_b, pos.field_71573_c,
                sender.func_130014_f_().field_73011_w.field_76574_g,
                sender.func_70005_c_());
        // Only players get a reply, so a command block running aqui stays silent.
        if (sender instanceof EntityPlayer) {
            sendMessage(sender, (novo ? "\u00a7aRegistrado: \u00a7f" : "\u00a77Ja estava: \u00a7f")
                    + path + " em " + pos.field_71574_a + " " + pos.field_71572_b
                    + " " + pos.field_71573_c);
        }
    }

    /**
     * {@code /vndialog npcs} — lista os NPCs da historia com a posicao registrada
     * de cada um e os que ainda faltam.
     */
    private void listNpcs(ICommandSender sender) {
        // Paths come from the dialog list and positions from the stored map. A stored position
        // whose path is not in the list is not printed.
        Map<String, NpcPositions.NpcPosition> posicoes = NpcPositions.getAllPositions();
        List<String> todos = NpcPositions.listDialogPaths();

        int comPosicao = 0;
        sendMessage(sender, "\u00a76NPCs da historia (" + todos.size() + "):");
        for (String path : todos) {
            NpcPositions.NpcPosition pos = posicoes.get(path);
            if (pos != null) {
                comPosicao++;
                sendMessage(sender, "\u00a7a  " + path + " \u00a77"
                        + pos.x + " " + pos.y + " " + pos.z + " dim " + pos.dim);
            } else {
                sendMessage(sender, "\u00a7c  " + path + " \u00a77(FALTA: ninguem passou perto dele ainda)");
            }
        }
        // The missing count is the total minus those found: 10 paths with 7 positions prints 7 com
        // posicao, 3 faltando.
        sendMessage(sender, "\u00a77" + comPosicao + " com posicao, "
                + (todos.size() - comPosicao) + " faltando.");
    }

    private void listScoreboards(ICommandSender sender) {
        // Missing objectives are created before the description is built, so the listing already
        // includes them. Lines ending in (ok) show green, the rest red.
        List<String> criados = ScoreboardKeys.createScoreboardObjectives();
        List<String> todos = ScoreboardKeys.describeObjectives();
        sendMessage(sender, "\u00a76Placares usados pelos dialogos (" + todos.size() + "):");
        for (String linha : todos) {
            sendMessage(sender, (linha.endsWith("(ok)") ? "\u00a7a  " : "\u00a7c  ") + linha);
        }
        if (!criados.isEmpty()) {
            sendMessage(sender, "\u00a7eCriados agora: \u00a7f" + criados);
        }
    }

    private void help(ICommandSender sender) {
        sendMessage(sender, "\u00a76--- VN Dialog ---");
        sendMessage(sender, "\u00a7f/vndialog open <dialogo> [jogador] \u00a77- abre (aceita @p, @a)");
        sendMessage(sender, "\u00a7f/vndialog close [jogador] \u00a77- fecha o dialogo");
        sendMessage(sender, "\u00a7f/vndialog list [pasta] \u00a77- lista dialogos");
        sendMessage(sender, "\u00a7f/vndialog reload \u00a77- rele os arquivos e cria os placares que faltam");
        sendMessage(sender, "\u00a7f/vndialog placares \u00a77- lista os placares que os dialogos usam");
        sendMessage(sender, "\u00a7f/vndialog npcs \u00a77- posicao registrada de cada NPC da historia");
        sendMessage(sender, "\u00a7f/vndialog aqui <mapa/npc> \u00a77- registra a posicao de quem mandou (init dos clones)");
        sendMessage(sender, "\u00a7f/vndialog cnpc [on|off|eu on|eu off] \u00a77- dialogos do Custom NPC+ abrindo no VN");
        sendMessage(sender, "\u00a77Dialogos em subpastas: \u00a7fpasta/nome");
    }

    /**
     * Resolve os jogadores alvo de uma sub-acao. Sem alvo informado: o proprio
     * jogador. Console/command block nao tem jogador proprio ali, entao sao
     * obrigados a informar alvos reais (ou seletores como @p/@a).
     */
    private List<EntityPlayerMP> resolvePlayers(ICommandSender sender, String[] args, int i) {
        List<EntityPlayerMP> list = new ArrayList<EntityPlayerMP>();
        if (args.length > i) {
            // Selectors expand to every matching player. A plain name makes this return null and
            // is looked up through CommandBase instead.
            EntityPlayerMP[] matched = PlayerSelector.func_82380_c(sender, args[i]);
            if (matched != null) {
                for (EntityPlayerMP player : matched) {
                    list.add(player);
                }
                // A selector that matches nobody stops the command here, instead of returning an
                // empty target list.
                if (list.isEmpty()) {
                    throw new WrongUsageException("Nenhum jogador encontrado para " + args[i]);
                }
            } else {
                // nome de jogador comum
                list.add(func_82359_c(sender, args[i]));
            }
        } else if (sender instanceof EntityPlayerMP) {
            list.add((EntityPlayerMP) sender);
        } else {
            // Without a player argument, a sender that is not a player has no default target and
            // must name one.
            throw new WrongUsageException(
                    "Informe o jogador (console/command block): ... <jogador>");
        }
        return list;
    }

    /** Nome curto do alvo pra mensagens: o proprio nome, ou "N jogadores". */
    private static String describePlayers(List<EntityPlayerMP> players) {
        // One target gives its name; any other count gives "N jogadores".
        return players.size() == 1 ? players.get(0).func_70005_c_() : players.size() + " jogadores";
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            // The first word is completed by prefix against SUBCOMMANDS.
            return func_71530_a(args, SUBCOMMANDS);
        }
        String sub = args[0].toLowerCase();
        // /vndialog open <tab> — lista os dialogos disponiveis
        if (sub.equals("open") && args.length == 2) {
            // Offers dialogs whose path starts with the typed text.
            return findDialogs(args[1]);
        }
        // /vndialog cnpc <tab> / cnpc eu <tab>
        if (sub.equals("cnpc") && args.length == 2) {
            return func_71530_a(args, new String[]{"on", "off", "eu"});
        }
        if (sub.equals("cnpc") && args.length == 3 && args[1].equalsIgnoreCase("eu")) {
            return func_71530_a(args, new String[]{"on", "off"});
        }
        // /vndialog open <dialogo> <tab> e /vndialog close <tab> — jogadores
        if (sub.equals("open") && args.length == 3 || sub.equals("close") && args.length == 2) {
            return func_71530_a(args,
                    MinecraftServer.func_71276_C().func_71213_z());
        }
        // /vndialog list <tab> — subpastas de vnmod
        if (sub.equals("list") && args.length == 2) {
            // Folders are taken from dialog paths as the part before the last slash: a/b/c gives
            // a/b. A parent such as a alone appears only if some dialog sits directly in it, and
            // duplicates are skipped.
            List<String> folders = new ArrayList<String>();
            for (String dialog : DialogLoader.listDialogsDeep(500)) {
                int slash = dialog.lastIndexOf('/');
                if (slash > 0 && !folders.contains(dialog.substring(0, slash))) {
                    folders.add(dialog.substring(0, slash));
                }
            }
            return func_71531_a(args, folders);
        }
        // Other positions get no suggestions.
        return null;
    }

    private static List<String> findDialogs(String partial) {
        List<String> matches = new ArrayList<String>();
        String needle = partial.toLowerCase();
        for (String dialog : DialogLoader.listDialogsDeep(500)) {
            // The match ignores case, but the suggestion keeps the dialog's own spelling.
            if (dialog.toLowerCase().startsWith(needle)) {
                matches.add(dialog);
            }
        }
        return matches;
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        if (args.length == 0) return false;
        String sub = args[0].toLowerCase();
        // Marks the argument index that holds a player name: 2 for open, 1 for close.
        if (sub.equals("open")) return index == 2;
        if (sub.equals("close")) return index == 1;
        return false;
    }

    /**
     * Joins the arguments with single spaces for the log line; an empty array gives an empty
     * string.
     */
    private static String join(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(arg);
        }
        return sb.toString();
    }

    private static void sendMessage(ICommandSender sender, String text) {
        // Every reply passes through here as plain text; the section-sign codes inside the strings
        // set the colours.
        sender.func_145747_a(new ChatComponentText(text));
    }
}
