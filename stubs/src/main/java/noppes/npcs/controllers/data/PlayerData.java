// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

import net.minecraft.entity.player.EntityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** What Custom NPC+ keeps on each player. */
public class PlayerData {
    private static final Map<EntityPlayer, PlayerData> DATA = new WeakHashMap<EntityPlayer, PlayerData>();

    public PlayerDialogData dialogData = new PlayerDialogData();
    public PlayerQuestData questData = new PlayerQuestData();
    public List<PlayerMail> mail = new ArrayList<PlayerMail>();
    public boolean updateClient;

    public static synchronized PlayerData get(EntityPlayer player) {
        PlayerData data = DATA.get(player);
        if (data == null) DATA.put(player, data = new PlayerData());
        return data;
    }
}
