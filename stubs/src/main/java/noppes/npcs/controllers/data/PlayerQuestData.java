// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

import java.util.HashMap;

public class PlayerQuestData {
    public HashMap<Integer, QuestData> activeQuests = new HashMap<Integer, QuestData>();
    public HashMap<Integer, Long> finishedQuests = new HashMap<Integer, Long>();
}
