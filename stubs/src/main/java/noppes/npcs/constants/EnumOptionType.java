// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.constants;

public enum EnumOptionType {
    DialogOption, CommandBlock
}
