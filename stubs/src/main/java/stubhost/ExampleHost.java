// Stand-in for the game's start (an integrated server with one local client), for trying VN Mod
// only; not part of the mod.
package stubhost;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads lines from standard input: "/command" runs as the console, "player /command" as that
 * player (who joins, as op, on first use), "stop" ends. Every chat line is printed.
 * The game folder is the first argument (default: run/).
 */
public class ExampleHost {
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        GameHost host = new GameHost(folder, true);
        host.loadMod(Class.forName("com.PelreRia.vnmod.VNMod"));
        host.start();
        System.out.println("[host] started in " + folder.getAbsolutePath());
        Map<String, EntityPlayerMP> players = new HashMap<String, EntityPlayerMP>();
        Map<Object, Integer> shown = new IdentityHashMap<Object, Integer>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("stop")) break;
            if (line.isEmpty()) continue;
            ICommandSender sender = host.server;
            if (!line.startsWith("/")) {
                String name = line.split(" ")[0];
                line = line.substring(name.length()).trim();
                EntityPlayerMP player = players.get(name);
                if (player == null) players.put(name, player = host.join(name, true));
                sender = player;
            }
            host.run(sender, line);
            for (int i = 0; i < 20; i++) host.tick();
            print("console", host.server.chat, shown);
            for (EntityPlayerMP p : players.values()) {
                print(p.func_70005_c_(), p.chat, shown);
                List<Object> got = (List) p.field_71135_a.received;
                for (int i = shown.containsKey(got) ? shown.get(got) : 0; i < got.size(); i++) {
                    System.out.println("[" + p.func_70005_c_() + " <- " + got.get(i).getClass().getSimpleName() + "]");
                }
                shown.put(got, got.size());
            }
        }
        host.stop();
        System.out.println("[host] stopped");
    }

    private static void print(String who, List<String> chat, Map<Object, Integer> shown) {
        for (int i = shown.containsKey(chat) ? shown.get(chat) : 0; i < chat.size(); i++) {
            System.out.println("[" + who + "] " + chat.get(i).replaceAll("\u00a7.", ""));
        }
        shown.put(chat, chat.size());
    }
}
