// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.entity;

public class DataDisplay {
    public String name = "Noppes";

    public void setName(String name) {
        this.name = name;
    }
}
