// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.command;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandHandler {
    private final Map<String, ICommand> commandMap = new HashMap<String, ICommand>();
    private final Set<ICommand> commandSet = new HashSet<ICommand>();

    /** getCommands: names and aliases to commands */
    public Map func_71555_a() {
        return commandMap;
    }

    /** registerCommand: the name always; an alias only while no other command holds it. */
    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        commandSet.add(command);
        if (command.func_71514_a() != null) {
            for (Object alias : command.func_71514_a()) {
                if (!commandMap.containsKey(alias)) commandMap.put((String) alias, command);
            }
        }
        return command;
    }

    /**
     * executeCommand: runs the line as the sender; a selector at the command's player index runs
     * it once for each player matched. Errors go to the sender in red.
     * @return how many times the command ran without error
     */
    public int func_71556_a(ICommandSender sender, String line) {
        line = line.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ");
        String name = parts[0];
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        ICommand command = commandMap.get(name);
        if (command == null) {
            fail(sender, new ChatComponentTranslation("commands.generic.notFound"));
            return 0;
        }
        if (!command.func_71519_b(sender)) {
            fail(sender, new ChatComponentTranslation("commands.generic.permission"));
            return 0;
        }
        int index = -1;
        for (int i = 0; i < args.length && index < 0; i++) {
            if (command.func_82358_a(args, i) && args[i].startsWith("@")) index = i;
        }
        if (index < 0) return run(sender, command, args) ? 1 : 0;
        EntityPlayerMP[] players = PlayerSelector.func_82380_c(sender, args[index]);
        int done = 0;
        if (players != null) {
            for (EntityPlayerMP player : players) {
                String[] copy = args.clone();
                copy[index] = player.func_70005_c_();
                if (run(sender, command, copy)) done++;
            }
        }
        return done;
    }

    private static boolean run(ICommandSender sender, ICommand command, String[] args) {
        try {
            command.func_71515_b(sender, args);
            return true;
        } catch (WrongUsageException e) {
            fail(sender, new ChatComponentTranslation("commands.generic.usage",
                    new ChatComponentTranslation(e.getMessage(), e.func_74844_a())));
        } catch (CommandException e) {
            fail(sender, new ChatComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            fail(sender, new ChatComponentTranslation("commands.generic.exception"));
        }
        return false;
    }

    private static void fail(ICommandSender sender, ChatComponentTranslation message) {
        sender.func_145747_a(new ChatComponentText("\u00a7c" + message.func_150260_c()));
    }
}
