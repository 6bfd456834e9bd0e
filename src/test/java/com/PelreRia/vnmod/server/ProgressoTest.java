/*
 * Tests that scores a dialog condition reads move from the scoreboard into a per-player JSON file
 * in the world save at login. d.json is written in beforeStart so its score condition on "moedas"
 * exists when the server starts. "vidas", which no dialog uses, must stay on the scoreboard. The
 * login must also update a name index and a monthly log, and set aside an unreadable existing
 * progress file.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.ModTestBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.scoreboard.Scoreboard;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProgressoTest extends ModTestBase
{
    @Override
    protected void beforeStart() throws IOException
    {
        write("config/vnmod/d.json", "{'frames':[{'choices':[{'conditions':[{'type':'score','value':'moedas >= 1'}]}]}]}");
    }

    @Test
    public void trackedScoresMoveFromTheScoreboardToTheWorldSaveAtLogin() throws Exception
    {
        Scoreboard board = host.server.func_71218_a(0).func_96441_U();
        board.func_96535_a("vidas", null);
        board.func_96529_a("Alex", board.func_96518_b("moedas")).func_96647_c(6);
        board.func_96529_a("Alex", board.func_96518_b("vidas")).func_96647_c(2);
        // Progress files are named by the UUID built from "OfflinePlayer:" plus the player name.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes("UTF-8"));
        // Deliberately not valid JSON, so the login must cope with an unreadable file.
        write("world/vnmod/progresso/" + id + ".json", "{nao e json");

        EntityPlayerMP alex = host.join("Alex", false);
        assertEquals(Integer.valueOf(6), Progresso.valor(alex, "moedas"));
        // The migrated "moedas" entry is removed from the board, while "vidas" keeps its value 2.
        assertFalse(board.func_96510_d("Alex").containsKey(board.func_96518_b("moedas")));
        assertEquals(2, ((net.minecraft.scoreboard.Score) board.func_96510_d("Alex").get(board.func_96518_b("vidas"))).func_96652_c());
        assertTrue(read("world/vnmod/progresso/" + id + ".json").contains("\"moedas\": 6"));
        // The name index maps the lowercased name to the UUID.
        assertTrue(read("world/vnmod/progresso/_nomes.json").contains("\"alex\": \"" + id + "\""));
        // The log file is named after the current year and month.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        assertTrue(read("world/vnmod/progresso_log/" + month + ".log").contains("| migrado do scoreboard: moedas=6 | migracao"));
        // the unreadable file was set aside, not overwritten
        String[] aside = file("world/vnmod/progresso").list();
        boolean kept = false;
        // |= keeps true once any name in the folder matches, showing the bad file was renamed with
        // a suffix rather than replaced.
        for (String name : aside) kept |= name.startsWith(id + ".json.corrompido-");
        assertTrue(kept);
    }
}
