/*
 * Checks what mod initialisation and server start leave behind, and what server stop clears.
 * beforeStart() writes files before the server starts so the start-up copy and objective creation
 * have input. That input is an old world folder with one name that clashes with config/vnmod, a
 * nested dialog, and a dialog whose score condition names the objective pontos.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.command.ScoreboardCommandWrapper;
import com.PelreRia.vnmod.server.DialogLoader;
import com.PelreRia.vnmod.server.DialogManager;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.Test;
import stubhost.GameHost;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends ModTestBase
{
    @Override
    protected void beforeStart() throws IOException
    {
        // antigo exists in both places, so the copy must keep the config version, the one that
        // says "ja existe".
        write("world/vn_dialogs/antigo.json", "{'frames':[{'text':'velho'}]}");
        write("config/vnmod/antigo.json", "{'frames':[{'text':'ja existe'}]}");
        write("world/vn_dialogs/arco/novo.json", "{'frames':[{'text':'novo'}]}");
        // This score condition is why an objective named pontos must exist once the server has
        // started.
        write("config/vnmod/pede.json", "{'frames':[{'text':'x','choices':[{'text':'a',"
                + "'conditions':[{'type':'score','value':'pontos >= 3'}]}]}]}");
    }

    @Test
    public void initAndServerStartRegisterEverything() throws Exception
    {
        assertTrue(GameHost.item("vnmod:vn_editor") instanceof EditorItem);
        assertTrue(GameHost.item("vnmod:teste_historia") instanceof StoryBookItem);
        // Each command is looked up by name in the server's command table; scoreboard must be
        // replaced by the mod's wrapper.
        assertTrue(host.server.func_71187_D().func_71555_a().get("vndialog") != null);
        assertTrue(host.server.func_71187_D().func_71555_a().get("vnprogresso") != null);
        assertTrue(host.server.func_71187_D().func_71555_a().get("scoreboard") instanceof ScoreboardCommandWrapper);

        // server started: the old folder is copied once without overwriting, objectives are made
        assertTrue(read("config/vnmod/antigo.json").contains("ja existe"));
        assertTrue(read("config/vnmod/arco/novo.json").contains("novo"));
        // After copying, a notice file is left in the old folder.
        assertTrue(file("world/vn_dialogs/LEIA-ME_movido_para_config_vnmod.txt").isFile());
        assertNotNull(host.server.func_71218_a(0).func_96441_U().func_96518_b("pontos"));
    }

    @Test
    public void serverStoppedClearsTheSessionsAndCaches()
    {
        EntityPlayerMP alex = host.join("Alex", false);
        run(host.server, "/vndialog open antigo Alex");
        assertNotNull(DialogManager.getActiveSession(alex));
        host.stop();
        assertNull(DialogManager.getActiveSession(alex));
        // Stop already emptied the loader cache, so clearing it again reports 0 entries.
        assertEquals(0, DialogLoader.clearCache());
    }
}
