// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

import noppes.npcs.controllers.QuestController;

import java.util.HashMap;

public class Dialog {
    public int id = -1;
    public String command = "";
    /** slot -> option */
    public HashMap<Integer, DialogOption> options = new HashMap<Integer, DialogOption>();
    public Availability availability = new Availability();
    public FactionOptions factionOptions = new FactionOptions();
    public PlayerMail mail = new PlayerMail();
    public int quest = -1;

    public boolean hasQuest() {
        return getQuest() != null;
    }

    public Quest getQuest() {
        return QuestController.Instance == null ? null : QuestController.Instance.quests.get(quest);
    }
}
