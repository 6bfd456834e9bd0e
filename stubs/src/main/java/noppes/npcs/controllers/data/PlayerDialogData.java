// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

import java.util.HashSet;
import java.util.Set;

public class PlayerDialogData {
    public Set<Integer> dialogsRead = new HashSet<Integer>();
}
