// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.quests;

import noppes.npcs.controllers.data.PlayerData;

import java.util.ArrayList;
import java.util.List;

/** A dialog quest: completed once the player has read all its dialogs. */
public class QuestInterface {
    public List<Integer> dialogs = new ArrayList<Integer>();

    public boolean isCompleted(PlayerData data) {
        return data.dialogData.dialogsRead.containsAll(dialogs);
    }
}
