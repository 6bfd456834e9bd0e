// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers;

import noppes.npcs.controllers.data.Dialog;

import java.util.HashMap;

public class DialogController {
    public static DialogController Instance;
    public HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

    public DialogController() {
        Instance = this;
    }
}
