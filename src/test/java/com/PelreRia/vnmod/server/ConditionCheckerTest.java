/*
 * Checks condition evaluation and validation. The first test builds a two-frame dialog with one
 * choice per condition type. It sets up the player's inventory, level, score, read dialogs, an
 * active quest and a dialog with a level requirement, then checks by substring which choice texts
 * reach the client. The second test calls validationError on single conditions and compares the
 * message, where null means the value parses.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.Condition;
import com.PelreRia.vnmod.ModTestBase;
import com.PelreRia.vnmod.messages.DialogMessage;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import noppes.npcs.controllers.DialogController;
import noppes.npcs.controllers.data.Dialog;
import noppes.npcs.controllers.data.PlayerData;
import noppes.npcs.controllers.data.Quest;
import noppes.npcs.controllers.data.QuestData;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConditionCheckerTest extends ModTestBase
{
    /**
     * Builds a choice with a single condition; value and not are pasted in as given, so not must
     * be a boolean literal.
     */
    private static String choice(String text, String type, String value, boolean not)
    {
        return "{'text':'" + text + "','conditions':[{'type':'" + type + "','value':'" + value + "','not':" + not + "}]}";
    }

    @Test
    public void eachConditionTypeAndItsNegationFilterTheChoices() throws Exception
    {
        write("config/vnmod/c.json", "{'frames':[{'choices':["
                + choice("op", "op", "", false) + "," + choice("nao-op", "op", "", true) + ","
                + choice("perm", "permission", "vn.usar", false) + ","
                + choice("diamantes", "item", "minecraft:diamond 2", false) + ","
                + choice("diamante-meta3", "item", "minecraft:diamond:3", false) + ","
                + choice("pontos", "score", "pontos >= 3", false) + ","
                + choice("nivel", "level", "3", false) + ","
                + choice("nivel4", "level", "4", false) + "]},{'choices':["
                + choice("leu7", "dialogo", "7", false) + ","
                + choice("quest-ativa", "quest", "5 ativa", false) + ","
                + choice("quest-concluida", "quest", "5", false) + ","
                + choice("disponivel", "cnpc_disponivel", "9", false) + ","
                + choice("nao-disponivel", "cnpc_disponivel", "9", true) + "]}]}");
        EntityPlayerMP alex = host.join("Alex", false);
        // Two single diamonds sit in separate slots with meta 0: "minecraft:diamond 2" passes
        // because the count is summed across slots, while ":3" asks for meta 3 and fails.
        Item diamond = (Item) Item.field_150901_e.func_82594_a("minecraft:diamond");
        alex.field_71071_by.field_70462_a[0] = new ItemStack(diamond, 1, 0);
        alex.field_71071_by.field_70462_a[5] = new ItemStack(diamond, 1, 0);
        // Level 3 passes "3" and fails "4", so the level condition is a minimum.
        alex.field_71068_ca = 3;
        run(host.server, "/scoreboard objectives add pontos dummy");
        // A score of 4 satisfies pontos >= 3.
        run(host.server, "/scoreboard players set Alex pontos 4");
        PlayerData.get(alex).dialogData.dialogsRead.add(7);
        Quest quest = new Quest();
        quest.id = 5;
        // Quest 5 is active but not completed, so "5 ativa" passes and a plain "5" fails.
        PlayerData.get(alex).questData.activeQuests.put(5, new QuestData(quest));
        Dialog nine = new Dialog();
        nine.id = 9;
        // Dialog 9 needs level 2 and the player has 3, so it is available and its negated choice
        // is hidden.
        nine.availability.minPlayerLevel = 2;
        DialogController.Instance.dialogs.put(9, nine);

        run(host.server, "/vndialog open c Alex");
        String json = last(alex, DialogMessage.class).json;
        // Some names are matched with their quotes, because otherwise "nivel" would match inside
        // "nivel4", "op" inside "nao-op" and "disponivel" inside "nao-disponivel".
        for (String shown : new String[] {"nao-op", "diamantes", "pontos", "\"nivel\"", "leu7", "quest-ativa", "\"disponivel\""})
        {
            assertTrue(shown, json.contains(shown));
        }
        for (String hidden : new String[] {"\"op\"", "perm", "meta3", "nivel4", "quest-concluida", "nao-disponivel"})
        {
            assertTrue(hidden, !json.contains(hidden));
        }
    }

    /**
     * Builds a bare condition and returns the checker's message for it.
     */
    private static String error(String type, String value)
    {
        Condition c = new Condition();
        c.type = type;
        c.value = value;
        return ConditionChecker.validationError(c);
    }

    @Test
    public void conditionValuesAreParsedBeforeUse()
    {
        // An item value takes an id, an optional :meta and an optional count; a name without its
        // namespace is rejected.
        assertNull(error("item", "minecraft:wool:14 3"));
        assertEquals("Item invalido \"diamond\" (use minecraft:diamond 3)", error("item", "diamond"));
        // A score value parses without spaces and with a negative number, but "=>" is not an
        // operator.
        assertNull(error("score", "kills!=-2"));
        assertEquals("Placar invalido \"kills => 2\" (use objetivo >= 3)", error("score", "kills => 2"));
        assertEquals("Nivel invalido \"tres\"", error("level", "tres"));
        assertEquals("Permissao vazia", error("permission", ""));
        // The word after the quest id is validated: PRONTA is accepted, feita is not.
        assertNull(error("quest", "1453 PRONTA"));
        assertTrue(error("quest", "1453 feita").startsWith("Quest invalida"));
        assertTrue(error("dialogo", "12a").startsWith("Dialogo invalido"));
        // An empty id is rejected for cnpc_disponivel, just as a non-numeric "12a" is for dialogo.
        assertTrue(error("cnpc_disponivel", "").startsWith("Dialogo invalido"));
    }
}
