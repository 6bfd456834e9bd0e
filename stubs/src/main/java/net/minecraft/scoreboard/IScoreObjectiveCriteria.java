// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.scoreboard;

public interface IScoreObjectiveCriteria {
    IScoreObjectiveCriteria field_96641_b = new IScoreObjectiveCriteria() {
    };
}
