// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import noppes.npcs.controllers.data.PlayerData;
import noppes.npcs.controllers.data.PlayerMail;

public class PlayerDataController {
    public static final PlayerDataController Instance = new PlayerDataController();

    /** Puts the mail in the mailbox of the online player with that name. */
    public void addPlayerMessage(String username, PlayerMail mail) {
        EntityPlayerMP player = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(username);
        if (player != null) PlayerData.get(player).mail.add(mail);
    }
}
