// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

import noppes.npcs.quests.QuestInterface;

public class Quest {
    public int id = -1;
    public QuestInterface questInterface = new QuestInterface();
}
