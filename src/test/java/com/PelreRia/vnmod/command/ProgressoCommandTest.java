/*
 * Checks the /vnprogresso command and the scoreboard wrapper against a per-player progress store.
 * beforeStart() writes a dialog whose condition uses moedas, which makes moedas an objective the
 * dialogs track. The first test reads, sets, adds to, deletes and logs progress values. The second
 * shows that scoreboard commands on tracked objectives go into the player's file under
 * world/vnmod/progresso, while untracked objectives stay on the board.
 */
package com.PelreRia.vnmod.command;

import com.PelreRia.vnmod.ModTestBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;
import org.junit.Test;

import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProgressoCommandTest extends ModTestBase
{
    @Override
    protected void beforeStart() throws IOException
    {
        write("config/vnmod/d.json", "{'frames':[{'choices':[{'conditions':[{'type':'score','value':'moedas >= 1'}]}]}]}");
    }

    @Test
    public void vnprogressoReadsSetsAddsRemovesAndLogs()
    {
        host.join("Alex", false);
        run(host.server, "/vnprogresso Alex");
        assertEquals("Alex nao tem progresso gravado.", lastChat(host.server.chat));
        // A plain number sets the value and a signed number adds to it: 5, then -2, gives 3, and
        // +1 on an unset value gives 1.
        run(host.server, "/vnprogresso Alex moedas 5");
        assertEquals("Alex moedas = 5", lastChat(host.server.chat));
        run(host.server, "/vnprogresso Alex moedas -2");
        assertEquals("Alex moedas = 3", lastChat(host.server.chat));
        run(host.server, "/vnprogresso Alex outro +1");
        // Objectives that no dialog names are still stored, but the reply carries a warning.
        assertEquals("Alex outro = 1  [aviso: placar nao usado pelos dialogos]", lastChat(host.server.chat));
        run(host.server, "/vnprogresso Alex");
        assertEquals("Alex: moedas=3, outro=1", lastChat(host.server.chat));
        run(host.server, "/vnprogresso Alex outro apagar");
        run(host.server, "/vnprogresso Alex outro");
        // After apagar, the value shows as "-" with 0 in parentheses.
        assertEquals("Alex outro = - (0)  [placar nao usado pelos dialogos]", lastChat(host.server.chat));
        run(host.server, "/vnprogresso Alex zerar");
        // outro was already deleted, so only moedas is left for zerar to remove.
        assertEquals("Alex: 1 placares apagados ([moedas]).", lastChat(host.server.chat));

        // "log Alex 2" prints the last two changes, oldest first, each with the old and new value
        // and the sender and command that made it.
        run(host.server, "/vnprogresso log Alex 2");
        int n = host.server.chat.size();
        assertTrue(host.server.chat.get(n - 2).contains("| outro: 1 -> - | Server: vnprogresso Alex outro apagar"));
        assertTrue(host.server.chat.get(n - 1).contains("| moedas: 3 -> - | Server: vnprogresso Alex zerar"));
    }

    @Test
    public void scoreboardChangesOnTrackedObjectivesGoToTheProgressFile() throws Exception
    {
        EntityPlayerMP alex = host.join("Alex", true);
        Scoreboard board = host.server.func_71218_a(0).func_96441_U();
        ScoreObjective moedas = board.func_96518_b("moedas");
        // set 4 followed by remove 1 on the tracked moedas gives a reply of 3, yet the board keeps
        // no moedas score for Alex; the value lands in the progress file.
        run(alex, "/scoreboard players set Alex moedas 4");
        run(alex, "/scoreboard players remove @a moedas 1");
        assertEquals("Set score of moedas for player Alex to 3", lastChat(alex.chat));
        assertFalse(board.func_96510_d("Alex").containsKey(moedas));
        String progress = read("world/vnmod/progresso/" + alex.func_110124_au() + ".json");
        assertTrue(progress.contains("\"moedas\": 3"));

        // vidas is not tracked, so its score stays on the board as the only entry.
        run(alex, "/scoreboard objectives add vidas dummy");
        run(alex, "/scoreboard players set Alex vidas 7");
        Map scores = board.func_96510_d("Alex");
        assertEquals(1, scores.size());
        // Resetting the player empties the board and also removes tracked values from the progress
        // file.
        run(alex, "/scoreboard players reset Alex");
        assertTrue(board.func_96510_d("Alex").isEmpty());
        assertFalse(read("world/vnmod/progresso/" + alex.func_110124_au() + ".json").contains("moedas"));
        assertTrue(lastChat(alex.chat).contains("Reset all scores of player Alex"));
    }
}
