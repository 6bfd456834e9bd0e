/*
 * Covers the example dialog the mod installs, the story book item and its page actions, the editor
 * item and the story tester screen. The story steps come from config/vnmod/teste_historia.json.
 * The server keeps the player's step index: running a step moves it one past that step, and the
 * page actions set or reset it.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.DialogMessage;
import com.PelreRia.vnmod.messages.JsonSyncMessage;
import com.PelreRia.vnmod.messages.PageActionMessage;
import com.PelreRia.vnmod.server.StoryTest;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import org.junit.Test;
import stubhost.GameHost;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ItemsAndStoryTest extends ModTestBase
{
    /**
     * Two steps in one section and group: Chegada has a dialog, a warp and a command using
     * {player}; Ferreiro has only a dialog.
     */
    private static final String STEPS = "{'secoes':[{'titulo':'Ato 1','grupos':[{'titulo':'Vila','passos':["
            + "{'rotulo':'Chegada','dialogo':'chegada','warp':'vila','comandos':['scoreboard objectives add passo_{player} dummy']},"
            + "{'rotulo':'Ferreiro','dialogo':'ferreiro'}]}]}]}";

    private ItemStack book()
    {
        return new ItemStack(GameHost.item("vnmod:teste_historia"), 1, 0);
    }

    @Test
    public void theExampleDialogIsInstalledOnceAndPlays() throws Exception
    {
        assertTrue(file("config/vnmod/exemplos/boas_vindas.json").isFile());
        // The marker file records what was installed, which is why a deleted example is not put
        // back on the next start.
        assertTrue(read("config/vnmod/.exemplos_instalados").contains("exemplos/boas_vindas"));
        EntityPlayerMP alex = host.join("Alex", false);
        run(host.server, "/vndialog open exemplos/boas_vindas Alex");
        assertTrue(last(alex, DialogMessage.class).json.contains("Ola, Alex!"));

        file("config/vnmod/exemplos/boas_vindas.json").delete();
        host.stop();
        // A new host on the same folder stands for a server restart; stopGame stops it after the
        // test.
        host = new GameHost(tmp.getRoot(), true);
        host.loadMod(VNMod.class);
        host.start();
        assertFalse(file("config/vnmod/exemplos/boas_vindas.json").exists());
    }

    @Test
    public void theStoryBookSendsTheStepsOrTellsWhyNot() throws Exception
    {
        EntityPlayerMP alex = host.join("Alex", true);
        EntityPlayerMP bia = host.join("Bia", false);
        host.useItem(alex, book(), false);
        // Before any step file exists, the item answers with a red error instead of a menu.
        assertTrue(lastChat(alex.chat).startsWith("\u00a7c[Teste] Sem config/vnmod/teste_historia.json"));
        write("config/vnmod/teste_historia.json", STEPS);
        host.useItem(bia, book(), false);
        // The other player is refused the item.
        assertEquals("\u00a7c[Teste] So OP usa o item de teste.", lastChat(bia.chat));
        host.useItem(alex, book(), false);
        JsonSyncMessage summary = last(alex, JsonSyncMessage.class);
        assertEquals(0, summary.atual);
        // The summary starts at step 0 and marks Chegada with w true, as that step has a warp.
        assertTrue(summary.json.contains("{\"r\":\"Chegada\",\"w\":true}"));
    }

    @Test
    public void shiftRunsTheCurrentStepAndThePageActionsDoTheirPart() throws Exception
    {
        write("config/vnmod/teste_historia.json", STEPS);
        write("config/vnmod/chegada.json", "{'frames':[{'text':'Bem-vindo a vila'}]}");
        write("config/vnmod/ferreiro.json", "{'frames':[{'text':'Forja quente'}]}");
        EntityPlayerMP alex = host.join("Alex", true);
        // Sneaking makes the book run the current step instead of opening the menu.
        alex.sneaking = true;
        host.useItem(alex, book(), false);
        // The step's command ran with {player} replaced by the name, creating that objective on
        // the scoreboard.
        assertNotNull(host.server.func_71218_a(0).func_96441_U().func_96518_b("passo_Alex"));
        assertTrue(last(alex, DialogMessage.class).json.contains("Bem-vindo a vila"));
        // Running step 0 moves the index on to 1.
        assertEquals(1, StoryTest.getStepIndex(alex));
        assertTrue(alex.chat.contains("\u00a77[Teste] 0: Chegada  \u00a78| proximo: Ferreiro"));

        sendToServer(new PageActionMessage(StoryTest.ACAO_WARP, 1));
        // Step 1, Ferreiro, has no warp, so the action only warns.
        assertTrue(alex.chat.contains("\u00a7e[Teste] Este passo nao tem warp."));
        sendToServer(new PageActionMessage(StoryTest.ACAO_DEFINIR, 0));
        assertEquals(0, StoryTest.getStepIndex(alex));
        sendToServer(new PageActionMessage(StoryTest.ACAO_RODAR, 1));
        assertTrue(last(alex, DialogMessage.class).json.contains("Forja quente"));
        // Running step 1 leaves the index one past it.
        assertEquals(2, StoryTest.getStepIndex(alex));
        run(alex, "/vnprogresso Alex moedas 3");
        sendToServer(new PageActionMessage(StoryTest.ACAO_REINICIAR, 0));
        assertEquals(0, StoryTest.getStepIndex(alex));
        run(alex, "/vnprogresso Alex");
        // Restarting also cleared the progress set just before it.
        assertEquals("Alex nao tem progresso gravado.", lastChat(alex.chat));
    }

    @Test
    public void theEditorItemAsksForTheDialogBrowserOnTheClient()
    {
        EntityPlayerMP dev = host.join("Dev", false);
        // With false the item is used on the server side, where the editor item does nothing; with
        // true it is used on the client, which asks for the browser.
        host.useItem(dev, new ItemStack(GameHost.item("vnmod:vn_editor"), 1, 0), false);
        assertTrue(asked.isEmpty());
        host.useItem(dev, new ItemStack(GameHost.item("vnmod:vn_editor"), 1, 0), true);
        assertTrue(lastAsked() instanceof DialogBrowserScreen);
        assertNull(host.client.field_71462_r); // the activation lock
    }

    @Test
    public void theTesterScreensButtonsSendTheirPageActions() throws Exception
    {
        write("config/vnmod/teste_historia.json", STEPS);
        write("config/vnmod/chegada.json", "{'frames':[{'text':'Bem-vindo a vila'}]}");
        write("config/vnmod/ferreiro.json", "{'frames':[{'text':'Forja quente'}]}");
        EntityPlayerMP alex = host.join("Alex", true);
        host.useItem(alex, book(), false);
        settle();
        // Without sneaking, the book asked for the tester screen, which the test then sets up
        // itself.
        HistoryTestScreen screen = show(this.<HistoryTestScreen>lastAsked());
        press(screen, 5); // "Proximo >"
        press(screen, 2); // "Marcar como atual"
        settle();
        assertEquals(1, StoryTest.getStepIndex(alex));

        // The second argument is the step shown, and each new screen reads the latest summary the
        // server sent.
        screen = show(new HistoryTestScreen(last(alex, JsonSyncMessage.class).json, 0));
        press(screen, 1); // "Ir ao lugar"
        settle();
        assertTrue(alex.chat.contains("\u00a77[Teste] Warp vila"));

        screen = show(new HistoryTestScreen(last(alex, JsonSyncMessage.class).json, 1));
        press(screen, 0); // "Rodar passo"
        settle();
        assertTrue(last(alex, DialogMessage.class).json.contains("Forja quente"));
        assertEquals(2, StoryTest.getStepIndex(alex));

        screen = show(new HistoryTestScreen(last(alex, JsonSyncMessage.class).json, 2));
        press(screen, 3);
        settle();
        assertEquals(2, StoryTest.getStepIndex(alex)); // asked once: only armed
        press(screen, 3);
        settle();
        assertEquals(0, StoryTest.getStepIndex(alex));
    }
}
