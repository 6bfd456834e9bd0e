// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.server;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.server.CommandScoreboard;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A server on a folder, with the overworld (dimension 0) in its world/ folder. It is also the console. */
public class MinecraftServer implements ICommandSender {
    private static MinecraftServer instance;

    public World[] field_71305_c;
    /** Every chat line the console got, in order. */
    public final List<String> chat = new ArrayList<String>();
    private final File folder;
    private final CommandHandler commands = new CommandHandler();
    private final ServerConfigurationManager players = new ServerConfigurationManager();
    private final PlayerProfileCache profiles = new PlayerProfileCache();
    private final boolean singlePlayer;
    private final String owner;
    private int tickCounter;

    public MinecraftServer(File folder, boolean singlePlayer, String owner) {
        this.folder = folder;
        this.singlePlayer = singlePlayer;
        this.owner = owner;
        field_71305_c = new World[] {new World(new File(folder, "world"), 0, false, new Scoreboard())};
        commands.func_71560_a(new CommandScoreboard());
        instance = this;
    }

    public static MinecraftServer func_71276_C() {
        return instance;
    }

    /** Called by the host when the server has stopped. */
    public static void clearInstance() {
        instance = null;
    }

    public CommandHandler func_71187_D() {
        return commands;
    }

    public ServerConfigurationManager func_71203_ab() {
        return players;
    }

    public File func_71209_f(String name) {
        return new File(folder, name);
    }

    /** The stand-in has only the overworld, which also stands for other dimensions. */
    public World func_71218_a(int dimension) {
        return field_71305_c[0];
    }

    public int func_71259_af() {
        return tickCounter;
    }

    /** Called by the host once per tick. */
    public void tick() {
        tickCounter++;
    }

    public boolean func_71264_H() {
        return singlePlayer;
    }

    public String func_71214_G() {
        return owner;
    }

    /** Offline mode: player UUIDs come from their names. */
    public boolean func_71266_T() {
        return false;
    }

    public String[] func_71213_z() {
        String[] names = new String[players.field_72404_b.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ICommandSender) players.field_72404_b.get(i)).func_70005_c_();
        }
        return names;
    }

    public PlayerProfileCache func_152358_ax() {
        return profiles;
    }

    public String func_70005_c_() {
        return "Server";
    }

    public void func_145747_a(IChatComponent message) {
        chat.add(message.func_150260_c());
    }

    public boolean func_70003_b(int level, String command) {
        return true;
    }

    public ChunkCoordinates func_82114_b() {
        return new ChunkCoordinates(0, 0, 0);
    }

    public World func_130014_f_() {
        return field_71305_c[0];
    }
}
