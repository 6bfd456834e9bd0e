// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.command.server;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.scoreboard.IScoreObjectiveCriteria;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;

/** The vanilla /scoreboard, in the forms: objectives add, players set|add|remove|reset. */
public class CommandScoreboard extends CommandBase {
    public String func_71517_b() {
        return "scoreboard";
    }

    public int func_82362_a() {
        return 2;
    }

    public String func_71518_a(ICommandSender sender) {
        return "/scoreboard <objectives|players> ...";
    }

    public boolean func_82358_a(String[] args, int index) {
        return args.length > 0 && args[0].equals("players") && index == 2;
    }

    public void func_71515_b(ICommandSender sender, String[] args) {
        Scoreboard board = MinecraftServer.func_71276_C().func_71218_a(0).func_96441_U();
        // Handles only objectives add and players set, add, remove and reset; the game's other
        // scoreboard forms all end in the usage error below.
        if (args.length >= 4 && args[0].equals("objectives") && args[1].equals("add")) {
            if (board.func_96518_b(args[2]) != null) throw new CommandException("An objective with the name '%s' already exists", args[2]);
            // Ignores the criteria name in args[3] and always uses this one criteria, where the
            // game looks the name up and rejects unknown ones.
            board.func_96535_a(args[2], IScoreObjectiveCriteria.field_96641_b);
            sender.func_145747_a(new ChatComponentTranslation("commands.scoreboard.objectives.add.success", args[2]));
            return;
        }
        if (args.length >= 3 && args[0].equals("players") && args[1].equals("reset")) {
            board.func_96515_c(args[2]);
            sender.func_145747_a(new ChatComponentTranslation("commands.scoreboard.players.reset.success", args[2]));
            return;
        }
        if (args.length >= 5 && args[0].equals("players")
                && (args[1].equals("set") || args[1].equals("add") || args[1].equals("remove"))) {
            ScoreObjective objective = board.func_96518_b(args[3]);
            if (objective == null) throw new CommandException("commands.scoreboard.objectiveNotFound", args[3]);
            int value = args[1].equals("set") ? func_71526_a(sender, args[4]) : func_71528_a(sender, args[4], 1);
            Score score = board.func_96529_a(args[2], objective);
            if (args[1].equals("set")) score.func_96647_c(value);
            else score.func_96647_c(score.func_96652_c() + (args[1].equals("add") ? value : -value));
            sender.func_145747_a(new ChatComponentTranslation("commands.scoreboard.players.set.success",
                    args[3], args[2], score.func_96652_c()));
            return;
        }
        throw new WrongUsageException(func_71518_a(sender));
    }
}
