// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers;

import net.minecraft.entity.player.EntityPlayer;
import noppes.npcs.controllers.data.PlayerData;
import noppes.npcs.controllers.data.PlayerQuestData;
import noppes.npcs.controllers.data.Quest;
import noppes.npcs.controllers.data.QuestData;

public class PlayerQuestController {
    public static void addActiveQuest(QuestData data, EntityPlayer player) {
        PlayerData.get(player).questData.activeQuests.put(data.quest.id, data);
    }

    /** Neither active nor finished yet. */
    public static boolean canQuestBeAccepted(Quest quest, EntityPlayer player) {
        PlayerQuestData data = PlayerData.get(player).questData;
        return !data.activeQuests.containsKey(quest.id) && !data.finishedQuests.containsKey(quest.id);
    }
}
