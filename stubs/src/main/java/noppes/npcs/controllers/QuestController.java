// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers;

import noppes.npcs.controllers.data.Quest;

import java.util.HashMap;

public class QuestController {
    public static QuestController Instance;
    public HashMap<Integer, Quest> quests = new HashMap<Integer, Quest>();

    public QuestController() {
        Instance = this;
    }
}
