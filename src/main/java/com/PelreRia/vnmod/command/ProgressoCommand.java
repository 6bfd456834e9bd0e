/*
 * Lets an operator read and change per-player progress scores kept by Progresso, and read its
 * change log. Execution rejects empty input, handles the "log" form before any player lookup, then
 * resolves the player to a UUID and a display name. It then picks a branch by argument count and
 * keyword: list all, clear all, query one, delete one, add or set. Every write passes Progresso an
 * origin string built from the sender's name and the arguments. Tab completion follows the same
 * argument layout.
 */
package com.PelreRia.vnmod.command;

import com.PelreRia.vnmod.server.Progresso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * Consulta e altera os placares de progresso dos dialogos de cada jogador.
 *
 * Uso:
 *   /vnprogresso <jogador>                              -> mostra todos os placares
 *   /vnprogresso <jogador> fim                          -> mostra um placar especifico
 *   /vnprogresso <jogador> fim 5                        -> define o valor 5
 *   /vnprogresso <jogador> fim +5                       -> soma 5
 *   /vnprogresso <jogador> fim -2                       -> subtrai 2
 *   /vnprogresso <jogador> fim apagar                   -> apaga so este placar
 *   /vnprogresso <jogador> zerar                        -> apaga todos os placares deste jogador
 *   /vnprogresso log <jogador> [linhas]                 -> historico de alteracoes
 */
public class ProgressoCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "vnprogresso";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/vnprogresso <jogador> [placar] [valor|+N|-N|apagar]  |  /vnprogresso <jogador> zerar  |  /vnprogresso log <jogador> [linhas]";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(final ICommandSender sender, final String[] args) {
        // Every later branch reads args[0], so the empty case must stop here with the usage text.
        if (args.length == 0) throw new WrongUsageException(func_71518_a(sender));

        // Leitura do historico de alteracoes.
        if (args[0].equalsIgnoreCase("log")) {
            if (args.length < 2) throw new WrongUsageException(func_71518_a(sender));
            // The optional count in args[2] is read through func_71532_a with the bounds 1 and
            // 100. Without it, 15 is requested.
            List<String> registros = Progresso.getRecentLog(
                    findPlayerUuid(args[1]),
                    args.length >= 3 ? func_71532_a(sender, args[2], 1, 100) : 15
            );
            // An empty result gets one explanatory line, and the loop below then sends nothing.
            if (registros.isEmpty()) {
                sendMessage(sender, "Nada no log deste mes e do anterior para " + args[1] + ".");
            }
            for (String registro : registros) sendMessage(sender, registro);
            return;
        }

        // Throws CommandException for an unknown name, so every branch below works with a non-null
        // UUID.
        UUID uuid = findPlayerUuid(args[0]);
        // Prefers the name Progresso currently holds for this UUID and falls back to the text
        // typed. Both replies and stored changes use this name.
        String nome = findPlayerName(uuid, args[0]);

        // /vnprogresso <jogador> -> lista os placares
        if (args.length == 1) {
            Map<String, Integer> placares = Progresso.getScores(uuid);
            if (placares.isEmpty()) {
                sendMessage(sender, nome + " nao tem progresso gravado.");
                return;
            }
            StringBuilder linha = new StringBuilder();
            // The separator is added only once the builder holds text, so a map {fim=5, cap=2}
            // becomes "fim=5, cap=2", in the map's iteration order.
            for (Map.Entry<String, Integer> placar : placares.entrySet()) {
                linha.append(linha.length() == 0 ? "" : ", ")
                     .append(placar.getKey()).append('=').append(placar.getValue());
            }
            sendMessage(sender, nome + ": " + linha);
            return;
        }

        // /vnprogresso <jogador> zerar
        if (args.length == 2 && args[1].equalsIgnoreCase("zerar")) {
            // Only the exact two-argument form clears; "<jogador> zerar 3" falls through and
            // treats zerar as a score name. Scores are read before clearing so the reply can
            // report how many keys were removed and which ones, and nothing is cleared when there
            // are none.
            Map<String, Integer> placares = Progresso.getScores(uuid);
            if (placares.isEmpty()) {
                sendMessage(sender, nome + " nao tem progresso gravado.");
                return;
            }
            String origem = sender.func_70005_c_() + ": vnprogresso " + func_82360_a(sender, args, 0);
            Progresso.clearScores(uuid, nome, origem);
            sendMessage(sender, nome + ": " + placares.size() + " placares apagados (" + placares.keySet() + ").");
            return;
        }

        // /vnprogresso <jogador> <placar> [acao]
        String placar = args[1];

        // Sem acao: consulta o valor atual ("- (0)" se nao houver valor gravado)
        if (args.length == 2) {
            // A missing score shows as "- (0)" instead of a number. A score Progresso does not
            // track gets an extra note.
            sendMessage(
                    sender,
                    nome + " " + placar + " = " + (Progresso.hasScore(uuid, placar) ? Integer.valueOf(Progresso.getScore(uuid, placar)) : "- (0)")
                            + (Progresso.isTracked(placar) ? "" : "  [placar nao usado pelos dialogos]")
            );
            return;
        }

        // Built only for the changing forms below; it pairs the sender's name with text derived
        // from the arguments.
        String origem = sender.func_70005_c_() + ": vnprogresso " + func_82360_a(sender, args, 0);
        String acao = args[2];

        if (acao.equalsIgnoreCase("apagar")) {
            // A null value asks Progresso to delete only this score.
            Progresso.setScore(uuid, nome, placar, null, origem);
            sendMessage(sender, nome + " " + placar + " apagado.");
            return;
        }

        int novo, diferenca;
        // Signed forms are relative. For "-2", "2" is parsed, negated to -2 and passed to
        // addScore, and the value addScore returns is the one shown.
        if (acao.startsWith("+") || acao.startsWith("-")) {
            int quantidade = func_71526_a(sender, acao.substring(1));
            diferenca = acao.startsWith("-") ? -quantidade : quantidade;
            novo = Progresso.addScore(uuid, nome, placar, diferenca, origem);
        } else {
            // Any other action word must parse as an integer through func_71526_a and is stored as
            // an absolute value.
            novo = func_71526_a(sender, acao);
            Progresso.setScore(uuid, nome, placar, Integer.valueOf(novo), origem);
        }
        sendMessage(
                sender,
                nome + " " + placar + " = " + novo + (Progresso.isTracked(placar) ? "" : "  [aviso: placar nao usado pelos dialogos]")
        );
    }

    /**
     * Turns a typed name into a UUID through Progresso and aborts the whole command with a
     * CommandException when none is found.
     */
    private static UUID findPlayerUuid(String nome) {
        UUID uuid = Progresso.getPlayerUuid(nome);
        if (uuid == null) {
            throw new CommandException("Jogador \"" + nome + "\" desconhecido (nunca entrou e nao esta no usercache)");
        }
        return uuid;
    }

    private static String findPlayerName(UUID uuid, String informadoNoComando) {
        String nickAtual = Progresso.getPlayerName(uuid);
        return nickAtual != null ? nickAtual : informadoNoComando;
    }

    private static void sendMessage(ICommandSender sender, String text) {
        sender.func_145747_a(new ChatComponentText(text));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List func_71516_a(ICommandSender sender, String[] args) {
        // The first argument is the player slot and completes from the list returned by
        // MinecraftServer.func_71276_C().func_71213_z().
        if (args.length == 1) return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        if (args.length == 2 && !args[0].equalsIgnoreCase("log")) {
            // Offers "zerar" first, then every name Progresso tracks. The copy into a new list
            // means the add does not touch the collection Progresso returned.
            List<String> opcoes = new ArrayList<String>(Progresso.listTrackedNames());
            opcoes.add(0, "zerar");
            return func_71531_a(args, opcoes);
        }
        // After "log", the second argument is the player, so it completes from the same list as
        // the first.
        if (args.length == 2) return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        // Values and actions get no completion.
        return null;
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        // Flags the argument positions that hold a player: index 0 always, and index 1 only in the
        // log form.
        return index == 0 || (index == 1 && args.length > 0 && args[0].equalsIgnoreCase("log"));
    }
}
