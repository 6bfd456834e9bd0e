package com.PelreRia.vnmod.server;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.PelreRia.vnmod.Choice;
import com.PelreRia.vnmod.Condition;
import com.PelreRia.vnmod.DialogFrame;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;

/**
 * Avalia as condições de uma opção de diálogo para um jogador:
 *
 * <ul>
 *   <li><b>op</b>: permissão de comando nível 2;</li>
 *   <li><b>permission</b>: Bukkit/Cauldron quando existir, op caso contrário;</li>
 *   <li><b>item</b>: inventário do jogador;</li>
 *   <li><b>score</b>: valor do progresso ou placar da scoreboard;</li>
 *   <li><b>level</b>: nível de experiência;</li>
 *   <li><b>dialogo</b>, <b>quest</b> e <b>cnpc_disponivel</b>: dados do CustomNPCs.</li>
 * </ul>
 */
public final class ConditionChecker {

    /** item[:meta] [quantidade] (ex.: minecraft:diamond 3). */
    private static final Pattern ITEM = Pattern.compile(
        "([a-z0-9_.\\-]+:[a-z0-9_.\\-]+)(?::(\\d+))?(?:\\s+(\\d+))?", Pattern.CASE_INSENSITIVE);
    /** placar objetivo operador valor (ex.: dragoes >= 3). */
    private static final Pattern SCORE = Pattern.compile(
        "([A-Za-z0-9_.\\-]{1,16})\\s*(>=|<=|!=|=|>|<)\\s*(-?\\d+)");

    private ConditionChecker() {}

    /**
     * Valida o valor de uma condição carregada do .json; devolve a mensagem de
     * erro a mostrar, se houver.
     */
    public static String validationError(Condition condition) {
        // Only item, score, level and empty permission values are checked here; every other type,
        // and any value that passes, goes to NpcProgressChecker.validateInput and its result is
        // returned as is.
        String value = condition.value;
        if (condition.type.equals("permission") && value.isEmpty()) return "Permissao vazia";
        if (condition.type.equals("item") && !ITEM.matcher(value).matches())
            return "Item invalido \"" + value + "\" (use minecraft:diamond 3)";
        if (condition.type.equals("score") && !SCORE.matcher(value).matches())
            return "Placar invalido \"" + value + "\" (use objetivo >= 3)";
        if (condition.type.equals("level")) {
            try { Integer.parseInt(value); }
            catch (NumberFormatException e) { return "Nivel invalido \"" + value + "\""; }
        }
        return NpcProgressChecker.validateInput(condition.type, value);
    }

    /** A opção aparece na lista apenas se TODAS as condições passam. */
    public static boolean isChoiceAvailable(EntityPlayerMP player, Choice choice) {
        return meetsConditions(player, choice.conditions);
    }

    /** Todas as condições precisam passar (respeitando o NAO); lista nula sempre passa. */
    public static boolean meetsConditions(EntityPlayerMP player, List<Condition> conditions) {
        if (conditions == null) return true;
        for (Condition condition : conditions)
            if (meetsCondition(player, condition) == condition.not) return false;
        return true;
    }

    private static boolean meetsCondition(EntityPlayerMP player, Condition condition) {
        // Any exception, such as a level or cnpc_disponivel value that is not a number, counts as
        // not met, as does an unknown type.
        try {
            if (condition.type.equals("op"))         return isOp(player);
            if (condition.type.equals("permission")) return hasPermission(player, condition.value);
            if (condition.type.equals("item"))       return hasItem(player, condition.value);
            if (condition.type.equals("score"))      return hasScore(player, condition.value);
            // The comparison is inclusive, so "5" passes when player.field_71068_ca is exactly 5.
            if (condition.type.equals("level"))      return player.field_71068_ca >= Integer.parseInt(condition.value.trim());
            if (condition.type.equals("dialogo"))    return NpcProgressChecker.hasDialogRead(player, condition.value);
            if (condition.type.equals("quest"))      return NpcProgressChecker.hasQuestStatus(player, condition.value);
            if (condition.type.equals("cnpc_disponivel"))
                return CnpcDialogHook.canOpenVnDialog(player, Integer.parseInt(condition.value.trim()));
        } catch (Exception ignored) {
            // condição inválida: não passa
        }
        return false;
    }

    // -- op / permissão ------------------------------------------------------

    /** Operador (permissão de comando nível 2). */
    private static boolean isOp(EntityPlayerMP player) {
        // The check uses level 2 with an empty command name.
        return player.func_70003_b(2, "");
    }

    /**
     * Permissão de servidores Bukkit (Cauldron roda-os na mesma JVM, via
     * reflexão para a API não ser dependência): hasPermission no jogador. Sem
     * Bukkit (ou sem o jogador nele), cai para op.
     */
    private static boolean hasPermission(EntityPlayerMP player, String permission) {
        try {
            // Class.forName throws when Bukkit is absent. Throwable is caught so linkage errors
            // also fall back to op.
            Object bukkitPlayer = Class.forName("org.bukkit.Bukkit")
                .getMethod("getPlayerExact", String.class).invoke(null, player.func_70005_c_());
            if (bukkitPlayer != null) {
                Object result = bukkitPlayer.getClass()
                    .getMethod("hasPermission", String.class).invoke(bukkitPlayer, permission);
                // Once the Bukkit player is found, a non-Boolean result counts as denied with no
                // op fallback.
                return result instanceof Boolean && (Boolean) result;
            }
        } catch (Throwable ignored) {
            // sem Bukkit carregado: cai para op
        }
        return isOp(player);
    }

    // -- Item ----------------------------------------------------------------

    /**
     * Soma a quantidade do item no inventário principal (field_70462_a). Sem
     * {@code :meta}, qualquer metadado conta.
     */
    private static boolean hasItem(EntityPlayerMP player, String spec) {
        Matcher matcher = ITEM.matcher(spec.trim());
        if (!matcher.matches()) return false;
        // The lookup uses the full "mod:name" string taken from the pattern.
        Item item = (Item) Item.field_150901_e.func_82594_a(matcher.group(1));
        if (item == null) return false; // item desconhecido: sem o mod, não tem
        // A meta of -1 means any damage value. "minecraft:wool:14 3" gives meta 14 and need 3;
        // "minecraft:diamond" gives any meta and need 1.
        int meta = matcher.group(2) == null ? -1 : Integer.parseInt(matcher.group(2));
        int need = matcher.group(3) == null ? 1 : Integer.parseInt(matcher.group(3));
        int total = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack == null || stack.func_77973_b() != item) continue;
            // Stacks add up, so two stacks of 2 satisfy a need of 3.
            if (meta < 0 || stack.func_77960_j() == meta) total += stack.field_77994_a;
        }
        return total >= need;
    }

    // -- Placar --------------------------------------------------------------

    /**
     * objetivo operador valor. O valor guardado em Progresso vence o da
     * scoreboard.
     */
    private static boolean hasScore(EntityPlayerMP player, String spec) {
        Matcher matcher = SCORE.matcher(spec.trim());
        if (!matcher.matches()) return false;
        // A limit outside int range matches the pattern but throws here, and meetsCondition turns
        // that into not met.
        int limit = Integer.parseInt(matcher.group(3));
        int value;
        Integer stored = Progresso.valor(player, matcher.group(1));
        if (stored != null) {
            value = stored;
        } else {
            Scoreboard scoreboard = MinecraftServer.func_71276_C()
                .func_71218_a(0).func_96441_U();
            ScoreObjective objective = scoreboard.func_96518_b(matcher.group(1));
            // A missing objective fails every operator, even "< 1" or "!= 5".
            if (objective == null) return false;
            Map players = scoreboard.func_96510_d(player.func_70005_c_());
            Score score = players == null ? null : (Score) players.get(objective);
            // A player with no entry counts as 0, so "kills < 1" passes for a new player.
            value = score == null ? 0 : score.func_96652_c();
        }
        String op = matcher.group(2);
        if (op.equals(">="))  return value >= limit;
        if (op.equals("<="))  return value <= limit;
        if (op.equals(">"))   return value >  limit;
        if (op.equals("<"))   return value <  limit;
        if (op.equals("!="))  return value != limit;
        // "=" is the only operator left at this point.
        return value == limit;
    }

    /**
     * As opções visíveis de cada frame para este jogador, uma vez só — frames
     * sem opção alguma ficam com a array vazia.
     */
    public static int[][] availableChoices(EntityPlayerMP player, List<DialogFrame> frames) {
        // Each entry keeps the original indices of the visible choices, in order. With 4 choices
        // where 1 and 3 are hidden, the entry is [0, 2].
        int[][] result = new int[frames.size()][];
        for (int i = 0; i < frames.size(); i++) {
            List<Choice> choices = frames.get(i).choices;
            int[] visible = new int[choices.size()];
            int count = 0;
            for (int j = 0; j < choices.size(); j++) {
                if (isChoiceAvailable(player, choices.get(j))) visible[count++] = j;
            }
            result[i] = Arrays.copyOf(visible, count);
        }
        return result;
    }
}
