/*
 * Runs a text command through the server's command handler and, when that does not report success,
 * through Bukkit's dispatchCommand, which is looked up by reflection so the class also loads when
 * Bukkit is absent. Both entry points return false for null or blank input and strip one leading
 * slash before running. Any throwable on either path is swallowed and counts as failure. The
 * console variant falls back to Bukkit's console sender, and the player variant falls back to the
 * Bukkit player with the same name.
 */
package com.PelreRia.vnmod.server;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public final class CommandRunner {

    private CommandRunner() {}

    public static boolean runConsoleOrServerCommand(String command) {
        if (command == null) return false;
        String cmd = command.trim();
        if (cmd.isEmpty()) return false;

        // Only one slash is removed, so "//time set day" is passed on as "/time set day".
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        boolean ok = false;

        try {
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server != null) {
                // Only a positive return counts as success; zero, a missing server or a thrown
                // error leaves ok false and hands the command to Bukkit.
                ok = server.func_71187_D().func_71556_a(server, cmd) > 0;
            }
        } catch (Throwable ignored) {
        }

        if (!ok) {
            ok = dispatchConsoleCommand(cmd);
        }
        return ok;
    }

    public static boolean runCommandAsPlayer(EntityPlayerMP player, String command) {
        if (player == null || command == null) return false;
        String cmd = command.trim();
        if (cmd.isEmpty()) return false;
        if (cmd.startsWith("/")) cmd = cmd.substring(1);

        boolean ok = false;
        try {
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server != null) {
                ok = server.func_71187_D().func_71556_a(player, cmd) > 0;
            }
        } catch (Throwable ignored) {
        }

        if (!ok) {
            // The Bukkit player is looked up by exact name, so a name Bukkit does not know yields
            // false.
            ok = dispatchBukkitCommand(player.func_70005_c_(), cmd);
        }
        return ok;
    }

    public static boolean dispatchBukkitCommand(String playerName, String command) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            java.lang.reflect.Method getPlayer = bukkit.getMethod("getPlayerExact", String.class);
            Object bukkitPlayer = getPlayer.invoke(null, playerName);
            if (bukkitPlayer == null) return false;

            Class<?> sender = Class.forName("org.bukkit.command.CommandSender");
            java.lang.reflect.Method dispatch = bukkit.getMethod("dispatchCommand", sender, String.class);
            Object r = dispatch.invoke(null, bukkitPlayer, command);
            // Anything other than a Boolean true, including a null result, is reported as failure.
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) {
            return false; // Bukkit indisponivel (build FML puro) ou API incompativel
        }
    }

    public static boolean dispatchConsoleCommand(String command) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object consoleSender = bukkit.getMethod("getConsoleSender").invoke(null);
            Class<?> sender = Class.forName("org.bukkit.command.CommandSender");
            java.lang.reflect.Method dispatch = bukkit.getMethod("dispatchCommand", sender, String.class);
            Object r = dispatch.invoke(null, consoleSender, command);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
