/*
 * Opens dialogs with the /vndialog command, then drives the resulting DialogScreen with keys and
 * clicks. It checks the activation lock, the language sync, typing, advancing and choosing through
 * the frames, the onEnd and onEscape messages, the canEscape flag and the jump into the scene
 * editor. DIALOG has three frames, the second with one choice.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.DialogMessage;
import com.PelreRia.vnmod.server.DialogManager;
import com.PelreRia.vnmod.server.PlayerLanguage;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DialogScreenTest extends ModTestBase
{
    private static final String DIALOG = "{'onEnd':[{'type':'message','value':'acabou'}],"
            + "'onEscape':[{'type':'message','value':'fugiu'}],'frames':["
            + "{'text':'Ola {player}'},"
            + "{'text':'Escolha','choices':[{'text':'A','actions':[{'type':'message','value':'escolheu A'}]}]},"
            + "{'text':'Fim'}]}";

    private EntityPlayerMP dev;

    /**
     * The lock cancels the screen the server asks for, so the screen is rebuilt by hand from the
     * last DialogMessage, with its session id, JSON and edit flag.
     */
    private DialogScreen openFromServer(String dialog)
    {
        run(host.server, "/vndialog open " + dialog + " Dev");
        settle();
        DialogMessage msg = last(dev, DialogMessage.class);
        return show(new DialogScreen(msg.sessionId, msg.json, msg.editar));
    }

    @Test
    public void theLockCancelsVnScreensTellsOnceAndLetsOthersOpen() throws Exception
    {
        write("config/vnmod/d.json", DIALOG);
        dev = host.join("Dev", false);
        run(host.server, "/vndialog open d Dev");
        // Opened twice, so the notice below must still appear only once.
        run(host.server, "/vndialog open d Dev");
        settle();
        assertTrue(asked.get(0) instanceof DialogScreen);
        // The screen was asked for, but the lock kept it from opening.
        assertNull(host.client.field_71462_r);
        int told = 0;
        for (String line : dev.chat) if (line.contains("nao esta autorizado a usar o VN Mod")) told++;
        assertEquals(1, told);
        GuiScreen other = new GuiScreen();
        host.client.func_147108_a(other);
        assertSame(other, host.client.field_71462_r);
    }

    @Test
    public void localeSyncSendsTheLanguage()
    {
        host.tick(); // not yet in a world: the language is sent again once in one
        dev = host.join("Dev", false);
        // Ten ticks leave room for the resent language to reach the server.
        for (int i = 0; i < 10; i++) host.tick();
        assertEquals("en_US", PlayerLanguage.getLanguage(dev));
    }

    @Test
    public void playsTypesAdvancesChoosesAndFinishes() throws Exception
    {
        write("config/vnmod/d.json", DIALOG);
        dev = host.join("Dev", false);
        DialogScreen screen = openFromServer("d");
        key(screen, ' ', 57); // the first key finishes the typing
        key(screen, ' ', 57); // the second advances
        key(screen, ' ', 57);
        // Key code 2 is the '1' key and picks the first choice, A, which sends its message.
        key(screen, '1', 2);
        settle();
        assertTrue(dev.chat.contains("escolheu A"));
        // Frame indexes start at 0, so 2 is the last frame, Fim.
        assertEquals(2, DialogManager.getActiveSession(dev).frame);
        key(screen, ' ', 57);
        key(screen, ' ', 57); // past the last frame: closes as a real end
        settle();
        assertNull(host.client.field_71462_r);
        assertEquals("acabou", lastChat(dev.chat));
    }

    @Test
    public void escapeClosesOnlyWhenTheDialogAllowsIt() throws Exception
    {
        write("config/vnmod/d.json", DIALOG);
        write("config/vnmod/preso.json", "{'canEscape':false,'frames':[{'text':'x'}]}");
        dev = host.join("Dev", false);
        DialogScreen screen = openFromServer("preso");
        key(screen, '\0', 1);
        // With canEscape false the Esc key is ignored and the screen stays.
        assertSame(screen, host.client.field_71462_r);
        openFromServer("d");
        key(host.client.field_71462_r, '\0', 1);
        settle();
        assertNull(host.client.field_71462_r);
        // The player gets the onEscape message, not the onEnd one.
        assertEquals("fugiu", lastChat(dev.chat));
    }

    @Test
    public void editarLoadsTheFileIntoTheSceneEditor() throws Exception
    {
        write("config/vnmod/arco/d.json", DIALOG);
        dev = host.join("Dev", false);
        dev.field_71075_bZ.field_75098_d = true; // creative: the server sends the file's name
        DialogScreen screen = openFromServer("arco/d");
        // The x is counted back from the 427-pixel width that show uses, near the top right of the
        // screen.
        click(screen, 427 - 56 - 6 + 2, 8);
        settle();
        SceneEditorScreen editor = (SceneEditorScreen) asked.get(asked.size() - 1);
        assertEquals("arco", field(editor, "sceneFolder"));
        assertEquals("d", field(editor, "sceneName"));
        // The editor gets the file's raw text, with {player} left as written.
        assertEquals("Ola {player}", ((Scenario) field(editor, "sceneData")).frames.get(0).text);
    }
}
