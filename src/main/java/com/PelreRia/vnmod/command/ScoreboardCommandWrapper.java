package com.PelreRia.vnmod.command;

import com.PelreRia.vnmod.server.Progresso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.PlayerSelector;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;

/**
 * Wrapper do comando {@code /scoreboard}.
 *
 * <p>Intercepta {@code /scoreboard players set|add|remove|reset <jogador> <placar> [valor]}
 * e grava os valores dos placares acompanhados pelo {@link Progresso}.
 * O {@code reset} e repassado ao comando original depois de gravado;
 * {@code set}, {@code add} e {@code remove} de placares acompanhados
 * ficam so no {@link Progresso}.</p>
 */
public class ScoreboardCommandWrapper implements ICommand {

    private final ICommand original;

    private ScoreboardCommandWrapper(ICommand original) {
        this.original = original;
    }

    /**
     * Substitui o {@code /scoreboard} pelo wrapper. Seguro de chamar mais de uma
     * vez.
     */
    public static void install(MinecraftServer server) {
        if (!(server.func_71187_D() instanceof CommandHandler)) return;
        CommandHandler handler = (CommandHandler) server.func_71187_D();

        Object current = handler.func_71555_a().get("scoreboard");
        // Leaves when there is no scoreboard entry or when it is already a wrapper. A second
        // install therefore never wraps the wrapper, and the Set cleanup runs only once per
        // original.
        if (!(current instanceof ICommand) || current instanceof ScoreboardCommandWrapper) return;

        handler.func_71560_a(new ScoreboardCommandWrapper((ICommand) current));

        // remove o comando original dos Sets internos do CommandHandler
        try {
            // Fields are matched by type, not name, so every Set declared in CommandHandler is
            // scanned and the original is removed from each. Any reflection failure is swallowed
            // because the wrapper was already registered just before.
            for (Field field : CommandHandler.class.getDeclaredFields()) {
                if (Set.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    ((Set) field.get(handler)).remove(current);
                }
            }
        } catch (Exception ignored) { /* o wrapper ja esta registrado no mapa de comandos */ }
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // /scoreboard players <set|reset|add|remove> <jogador> <placar> [valor]
        if (args.length >= 3 && args[0].equals("players")) {
            String action = args[1];
            // Only tracked objectives that have a value argument take this path. Untracked
            // objectives, and shorter argument lists, fall through to the original command
            // unchanged.
            if ((action.equals("set") || action.equals("add") || action.equals("remove"))
                    && args.length >= 5 && Progresso.isTracked(args[3])) {
                // set sobrescreve, add/remove incrementam
                int valor = action.equals("set")
                        ? CommandBase.func_71526_a(sender, args[4])
                        : CommandBase.func_71528_a(sender, args[4], 1);

                String fonte = sender.func_70005_c_() + ": scoreboard "
                        + CommandBase.func_82360_a(sender, args, 0);

                // Targets are resolved before the loop, so an unknown name throws before any score
                // is written for any target.
                for (PlayerTarget jogador : resolveTargets(sender, args[2])) {
                    int atual;
                    if (action.equals("set")) {
                        Progresso.setScore(jogador.id, jogador.nome, args[3], Integer.valueOf(valor), fonte);
                        atual = valor;
                    } else {
                        // Remove becomes a negative delta, so Progresso only needs addScore. For
                        // example, remove 3 adds -3, and the returned total is what gets reported.
                        atual = Progresso.addScore(jogador.id, jogador.nome, args[3],
                                action.equals("add") ? valor : -valor, fonte);
                    }

                    // Only player senders get feedback; console and command blocks see nothing for
                    // tracked objectives.
                    if (sender instanceof EntityPlayerMP) {
                        sender.func_145747_a(new ChatComponentTranslation(
                                "commands.scoreboard.players.set.success",
                                new Object[]{args[3], jogador.nome, atual}));
                    }
                }
                // Returning here means the original command never sees set, add or remove on a
                // tracked objective.
                return;
            } else if (action.equals("reset") && args.length == 3) {
                String fonte = sender.func_70005_c_() + ": scoreboard "
                        + CommandBase.func_82360_a(sender, args, 0);

                try {
                    for (PlayerTarget jogador : resolveTargets(sender, args[2])) {
                        Progresso.clearScores(jogador.id, jogador.nome, fonte);
                    }
                } catch (CommandException ignored) {
                    // jogador desconhecido: o comando original mostra o erro
                }
            }
        }

        // repassa ao /scoreboard original
        original.func_71515_b(sender, args);
    }

    /** Alvo do comando: UUID e nome do jogador. */
    private static final class PlayerTarget {
        final UUID id;
        final String nome;

        PlayerTarget(UUID id, String nome) {
            this.id = id;
            this.nome = nome;
        }
    }

    /**
     * Resolve o alvo do comando: seletores ({@code @p}, {@code @a}, ...) viram os
     * jogadores encontrados; nomes viram UUID pelo {@link Progresso}, com erro se
     * o jogador for desconhecido.
     */
    static List<PlayerTarget> resolveTargets(ICommandSender sender, String selector) {
        List<PlayerTarget> resultado = new ArrayList<PlayerTarget>();

        // A selector that matches nobody is an error here too, so callers never get an empty list.
        if (selector.startsWith("@")) {
            EntityPlayerMP[] encontrados = PlayerSelector.func_82380_c(sender, selector);
            if (encontrados != null) {
                for (EntityPlayerMP jogador : encontrados) {
                    resultado.add(new PlayerTarget(jogador.func_110124_au(), jogador.func_70005_c_()));
                }
            }
            if (resultado.isEmpty()) {
                throw new CommandException("commands.generic.player.notFound");
            }
            return resultado;
        }

        // Plain names do not need the player online. An offline target keeps the name exactly as
        // typed.
        UUID id = Progresso.getPlayerUuid(selector);
        if (id == null) {
            throw new CommandException(
                    "Jogador \"" + selector + "\" desconhecido (nunca entrou e nao esta no usercache)");
        }

        // preserva a capitalizacao original se o jogador estiver online
        EntityPlayerMP online = MinecraftServer.func_71276_C()
                .func_71203_ab().func_152612_a(selector);
        resultado.add(new PlayerTarget(id, online != null ? online.func_70005_c_() : selector));
        return resultado;
    }

    // --- delegacao pro comando original ---

    @Override
    public String func_71517_b() {
        return original.func_71517_b();
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return original.func_71518_a(sender);
    }

    @Override
    public List func_71514_a() {
        return original.func_71514_a();
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return original.func_71519_b(sender);
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        return original.func_71516_a(sender, args);
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        return original.func_82358_a(args, index);
    }

    @Override
    public int compareTo(Object o) {
        // Ordering follows the original, so the wrapper sorts where the scoreboard command did.
        return original.compareTo(o);
    }
}
