// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

/** A translated line; the stand-in knows the English text of the keys the game sends here. */
public class ChatComponentTranslation implements IChatComponent {
    /**
     * Only these English texts are known here, where the game takes the text from its loaded
     * language file; both give back the key itself when it has no text.
     */
    private static final Map<String, String> EN_US = new HashMap<String, String>();

    static {
        EN_US.put("commands.generic.usage", "Usage: %s");
        EN_US.put("commands.generic.notFound", "Unknown command. Try /help for a list of commands");
        EN_US.put("commands.generic.permission", "You do not have permission to use this command");
        EN_US.put("commands.generic.exception", "An unknown error occurred while attempting to perform this command");
        EN_US.put("commands.generic.num.invalid", "'%s' is not a valid number");
        EN_US.put("commands.generic.num.tooSmall", "The number you have entered (%s) is too small, it must be at least %s");
        EN_US.put("commands.generic.num.tooBig", "The number you have entered (%s) is too big, it must be at most %s");
        EN_US.put("commands.generic.player.notFound", "That player cannot be found");
        EN_US.put("commands.scoreboard.players.set.success", "Set score of %s for player %s to %s");
        EN_US.put("commands.scoreboard.players.reset.success", "Reset all scores of player %s");
        EN_US.put("commands.scoreboard.objectives.add.success", "Added new objective '%s' successfully");
        EN_US.put("commands.scoreboard.objectiveNotFound", "No objective was found by the name '%s'");
    }

    private final String key;
    private final Object[] args;

    public ChatComponentTranslation(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String func_150260_c() {
        String pattern = EN_US.get(key);
        if (pattern == null) return key;
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = args[i] instanceof IChatComponent ? ((IChatComponent) args[i]).func_150260_c() : args[i];
        }
        return String.format(pattern, texts);
    }

}
