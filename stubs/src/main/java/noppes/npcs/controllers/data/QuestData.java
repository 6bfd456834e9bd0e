// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

public class QuestData {
    public Quest quest;

    public QuestData(Quest quest) {
        this.quest = quest;
    }
}
