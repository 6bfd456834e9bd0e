// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.scoreboard;

public class Score {
    private int points;

    public int func_96652_c() {
        return points;
    }

    public void func_96647_c(int value) {
        points = value;
    }
}
