// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.command;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Default command behaviour: permission level 4 checked with the sender, no aliases or
 * completions, plus helpers that parse integers, join arguments, filter completions and find
 * players.
 */
public abstract class CommandBase implements ICommand {
    /** Required permission level. */
    public int func_82362_a() {
        return 4;
    }

    public List func_71514_a() {
        return null;
    }

    public boolean func_71519_b(ICommandSender sender) {
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    public List func_71516_a(ICommandSender sender, String[] args) {
        return null;
    }

    public boolean func_82358_a(String[] args, int index) {
        return false;
    }

    /** parseInt */
    public static int func_71526_a(ICommandSender sender, String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A plain CommandException here, where Minecraft throws its subclass
            // NumberInvalidException.
            throw new CommandException("commands.generic.num.invalid", text);
        }
    }

    /** parseIntWithMin */
    public static int func_71528_a(ICommandSender sender, String text, int min) {
        return func_71532_a(sender, text, min, Integer.MAX_VALUE);
    }

    /** parseIntBounded */
    public static int func_71532_a(ICommandSender sender, String text, int min, int max) {
        int value = func_71526_a(sender, text);
        if (value < min) throw new CommandException("commands.generic.num.tooSmall", value, min);
        if (value > max) throw new CommandException("commands.generic.num.tooBig", value, max);
        return value;
    }

    /** The arguments from index on, joined by spaces. */
    public static String func_82360_a(ICommandSender sender, String[] args, int index) {
        StringBuilder sb = new StringBuilder();
        for (int i = index; i < args.length; i++) {
            if (i > index) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /** The options that start with the last argument, ignoring case. */
    public static List func_71530_a(String[] args, String... options) {
        return func_71531_a(args, Arrays.asList(options));
    }

    public static List func_71531_a(String[] args, Iterable options) {
        String last = args[args.length - 1].toLowerCase();
        List<String> out = new ArrayList<String>();
        for (Object option : options) {
            if (String.valueOf(option).toLowerCase().startsWith(last)) out.add(String.valueOf(option));
        }
        return out;
    }

    /** getPlayer: a selector that matches one player, or an online player's name. */
    public static EntityPlayerMP func_82359_c(ICommandSender sender, String name) {
        EntityPlayerMP[] matched = PlayerSelector.func_82380_c(sender, name);
        EntityPlayerMP player = matched != null
                ? (matched.length == 1 ? matched[0] : null)
                : MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(name);
        // A plain CommandException here; Minecraft throws PlayerNotFoundException.
        if (player == null) throw new CommandException("commands.generic.player.notFound");
        return player;
    }

    public int compareTo(Object o) {
        return func_71517_b().compareTo(((ICommand) o).func_71517_b());
    }
}
