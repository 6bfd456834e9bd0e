// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.controllers.data;

import noppes.npcs.constants.EnumOptionType;

public class DialogOption {
    public int dialogId = -1;
    public EnumOptionType optionType = EnumOptionType.DialogOption;
    public String command = "";
}
