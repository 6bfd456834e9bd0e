// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.scoreboard;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, ScoreObjective> objectives = new HashMap<String, ScoreObjective>();
    private final Map<String, Map<ScoreObjective, Score>> scores = new LinkedHashMap<String, Map<ScoreObjective, Score>>();

    public ScoreObjective func_96518_b(String name) {
        return objectives.get(name);
    }

    public ScoreObjective func_96535_a(String name, IScoreObjectiveCriteria criteria) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        ScoreObjective objective = new ScoreObjective(name);
        objectives.put(name, objective);
        return objective;
    }

    /** The names that hold scores. */
    public Collection func_96526_d() {
        return scores.keySet();
    }

    /** objective -> score of one name; empty when it has none. */
    public Map func_96510_d(String name) {
        Map<ScoreObjective, Score> map = scores.get(name);
        return map == null ? new HashMap<ScoreObjective, Score>() : map;
    }

    public Score func_96529_a(String name, ScoreObjective objective) {
        Map<ScoreObjective, Score> map = scores.get(name);
        if (map == null) scores.put(name, map = new HashMap<ScoreObjective, Score>());
        Score score = map.get(objective);
        if (score == null) map.put(objective, score = new Score());
        return score;
    }

    /** Removes every score of a name. */
    public void func_96515_c(String name) {
        scores.remove(name);
    }
}
