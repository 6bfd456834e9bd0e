/*
 * Checks that adding a Custom NPC whose Script opens a dialog under historia/npc/ records the
 * NPC's position and display name under the rest of that path. The position is saved to
 * config/vnmod/npcs.json, and {alvo:...} placeholders in commands resolve from it.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.ModTestBase;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NpcPositionsTest extends ModTestBase
{
    @Test
    public void anNpcThatOpensAStoryDialogRecordsWhereItJoins() throws Exception
    {
        EntityCustomNpc plain = new EntityCustomNpc(host.server.func_71218_a(0));
        plain.func_70107_b(1, 2, 3);
        host.server.func_71218_a(0).func_72838_d(plain);
        EntityCustomNpc ana = new EntityCustomNpc(host.server.func_71218_a(0));
        ana.display.setName("Ana");
        ana.getEntityData().func_74778_a("Script", "/vndialog open historia/npc/vila/ana @dp");
        ana.func_70107_b(-10.5, 70, 4.9);
        host.server.func_71218_a(0).func_72838_d(ana);

        // Coordinates are floored to blocks: -10.5 becomes -11 and 4.9 becomes 4.
        assertEquals("-11 70 4 0", NpcPositions.getPosition("vila/ana").toString());
        assertEquals("Ana", NpcPositions.getPosition("vila/ana").nome);
        assertTrue(read("config/vnmod/npcs.json").contains("\"vila/ana\""));
        // A known target is replaced by its position text. An unknown one makes the whole command
        // null, which is how a command with no registered target gets skipped.
        assertEquals("tp @p -11 70 4 0", NpcPositions.resolveTargets("tp @p {alvo:vila/ana}"));
        assertNull(NpcPositions.resolveTargets("tp @p {alvo:vila/beto}"));

        // read back from the file after the cache is dropped
        NpcPositions.clearCache();
        // After clearCache, the position must come from npcs.json rather than from memory.
        assertEquals(-11, NpcPositions.getPosition("vila/ana").x);
    }
}
