/*
 * Drives dialog sessions end to end on the test host. It opens dialogs with /vndialog, sends
 * ChoiceMessage, FinishMessage and LanguageMessage as the client would, and checks the messages,
 * chat, scoreboard and session state that result. The helpers join the player before opening, read
 * the session id from the latest DialogMessage, and pause before a choice so the server's
 * double-click guard accepts it.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.ModTestBase;
import com.PelreRia.vnmod.messages.ChoiceMessage;
import com.PelreRia.vnmod.messages.DialogMessage;
import com.PelreRia.vnmod.messages.FinishMessage;
import com.PelreRia.vnmod.messages.FrameMessage;
import com.PelreRia.vnmod.messages.LanguageMessage;
import com.PelreRia.vnmod.messages.LinksMessage;
import com.PelreRia.vnmod.messages.SessionMessage;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DialogSessionTest extends ModTestBase
{
    /**
     * Joins first so the player named in the command exists when /vndialog runs. The op flag is
     * passed through to the join.
     */
    private EntityPlayerMP open(String dialog, boolean op)
    {
        EntityPlayerMP alex = host.join("Alex", op);
        run(host.server, "/vndialog open " + dialog + " Alex");
        return alex;
    }

    /**
     * Reads the latest DialogMessage, so after another dialog opens this returns the new session's
     * id.
     */
    private int session(EntityPlayerMP player)
    {
        return last(player, DialogMessage.class).sessionId;
    }

    private void choose(EntityPlayerMP player, int frame, int choice) throws InterruptedException
    {
        // The pause must outlast the server's minimum gap between choices. The test at 253 shows
        // that a choice sent right after another is ignored.
        Thread.sleep(260); // past the double-click guard
        sendToServer(new ChoiceMessage(session(player), frame, choice));
    }

    @Test
    public void theFirstRouteWhoseConditionsPassOpensItsDialog() throws Exception
    {
        write("config/vnmod/entrada.json", "{'routes':[{'conditions':[{'type':'level','value':'5'}],'open':'veterano'}],"
                + "'frames':[{'text':'novato'}]}");
        write("config/vnmod/veterano.json", "{'frames':[{'text':'de volta'}]}");
        EntityPlayerMP alex = open("entrada", false);
        assertTrue(last(alex, DialogMessage.class).json.contains("novato"));
        // Setting this field to 5 makes the level-5 route condition pass on the next open, so the
        // route to the other dialog is taken.
        alex.field_71068_ca = 5;
        run(host.server, "/vndialog open entrada Alex");
        assertTrue(last(alex, DialogMessage.class).json.contains("de volta"));
        // The session records the dialog the route opened, not the one named in the command.
        assertEquals("veterano", DialogManager.getActiveSession(alex).dialog);
    }

    @Test
    public void aChoiceRunsItsActionsThenNavigates() throws Exception
    {
        write("config/vnmod/acoes.json", "{'frames':["
                + "{'id':'inicio','choices':[{'text':'vai','actions':["
                + "{'type':'command','value':'scoreboard objectives add {player}_{x} dummy'},"
                + "{'type':'command','value':'scoreboard objectives add g{alvo:mapa/guarda} dummy'},"
                + "{'type':'command','as':'player','value':'vndialog aqui mapa/{player}'},"
                + "{'type':'message','value':'&aOla {player}'},"
                + "{'type':'sound','value':'random.click'},"
                + "{'type':'goto','value':'fim'},"
                + "{'type':'goto','value':'meio','se':[{'type':'level','value':'5'}]}]}]},"
                + "{'id':'meio','choices':[{'text':'segue'}]},"
                + "{'id':'fim','choices':[{'text':'abre','actions':[{'type':'open','value':'outro'}]},"
                + "{'text':'fecha','actions':[{'type':'close'}]}]}]}");
        write("config/vnmod/outro.json", "{'frames':[{'text':'outro dialogo','choices':[{'text':'x','actions':[{'type':'close'}]}]}]}");
        // The first choice of frame 0 runs its seven actions in order.
        EntityPlayerMP alex = open("acoes", true);
        choose(alex, 0, 0);
        // The expected objective name shows both {player} and {x} substituted in the command text.
        assertNotNull(host.server.func_71218_a(0).func_96441_U().func_96518_b("Alex_0"));
        // no position registered for mapa/guarda yet: that command is skipped
        assertNull(host.server.func_71218_a(0).func_96441_U().func_96518_b("g0"));
        // The command run as the player registered a position under "mapa/" plus the player's
        // name.
        assertEquals(0, NpcPositions.getPosition("mapa/Alex").x);
        // The & colour prefix in a message action reaches chat as the § character.
        assertTrue(alex.chat.contains("\u00a7aOla Alex"));
        // The sound action is sent as a sound packet, and here it is the first packet the player
        // received.
        assertEquals("random.click", ((S29PacketSoundEffect) alex.field_71135_a.packets.get(0)).func_149212_c());
        // The goto to 'fim' moves to index 2. The later goto to 'meio' is guarded by a level-5
        // condition the new player does not meet, so the frame stays at 2.
        assertEquals(2, last(alex, FrameMessage.class).frame);

        // Choice 0 of frame 2 opens "outro", which replaces the active session.
        choose(alex, 2, 0);
        assertTrue(last(alex, DialogMessage.class).json.contains("outro dialogo"));
        assertEquals("outro", DialogManager.getActiveSession(alex).dialog);
        // The close action sends a SessionMessage with the current session id and leaves no active
        // session.
        choose(alex, 0, 0);
        assertEquals(session(alex), last(alex, SessionMessage.class).sessionId);
        assertNull(DialogManager.getActiveSession(alex));
    }

    @Test
    public void staleWrongTooFastAndOutOfRangeChoicesAreRefused() throws Exception
    {
        write("config/vnmod/d.json", "{'frames':[{'choices':[{'text':'a'}]},{'choices':[{'text':'b'}]},{'choices':[{'text':'c'}]}]}");
        EntityPlayerMP alex = open("d", false);
        int id = session(alex);
        // These four are refused, and none produces a FrameMessage: a session id that is not the
        // current one, a frame other than the current one, a choice past the last one, and a
        // negative choice.
        sendToServer(new ChoiceMessage(id + 1, 0, 0));
        sendToServer(new ChoiceMessage(id, 1, 0));
        sendToServer(new ChoiceMessage(id, 0, 1));
        sendToServer(new ChoiceMessage(id, 0, -1));
        assertNull(last(alex, FrameMessage.class));
        // The first valid choice needs no pause because no earlier choice is on record, and it
        // moves to frame 1.
        sendToServer(new ChoiceMessage(id, 0, 0));
        assertEquals(1, last(alex, FrameMessage.class).frame);
        // A valid choice for frame 1 sent straight after the previous one is dropped by the guard,
        // so the frame stays 1.
        sendToServer(new ChoiceMessage(id, 1, 0));
        assertEquals(1, last(alex, FrameMessage.class).frame);
        choose(alex, 1, 0);
        assertEquals(2, last(alex, FrameMessage.class).frame);
    }

    @Test
    public void finishRunsOnEndOrOnEscapeAndOpenChainsTheNext() throws Exception
    {
        write("config/vnmod/fim.json", "{'onEnd':[{'type':'message','value':'terminou'},{'type':'open','value':'depois'}],"
                + "'onEscape':[{'type':'message','value':'fugiu'}],'frames':[{'choices':[{'text':'a'}]},{'text':'ultimo'}]}");
        write("config/vnmod/depois.json", "{'frames':[{'text':'continuacao'}]}");
        EntityPlayerMP alex = open("fim", false);
        // Finishing after the choice moves on: frame 1 has no choices and is the last frame, so
        // onEnd runs its actions in order. It prints the message, then opens "depois" as a new
        // dialog.
        sendToServer(new FinishMessage(session(alex), true)); // frame 0 still has a choice: an escape
        assertEquals("fugiu", lastChat(alex.chat));
        assertNull(DialogManager.getActiveSession(alex));

        run(host.server, "/vndialog open fim Alex");
        choose(alex, 0, 0);
        sendToServer(new FinishMessage(session(alex), true));
        assertTrue(alex.chat.contains("terminou"));
        assertTrue(last(alex, DialogMessage.class).json.contains("continuacao"));
    }

    @Test
    public void deathDimensionChangeAndLogoutEndTheSession() throws Exception
    {
        write("config/vnmod/d.json", "{'frames':[{'text':'a'}]}");
        EntityPlayerMP alex = open("d", false);
        // Death ends the session: the SessionMessage carries the id of the session that was open.
        host.die(alex);
        assertEquals(session(alex), last(alex, SessionMessage.class).sessionId);
        // Cleared before reopening so the dialog opens again after the death above.
        alex.field_70128_L = false;
        run(host.server, "/vndialog open d Alex");
        host.changeDimension(alex, -1);
        assertEquals(session(alex), last(alex, SessionMessage.class).sessionId);
        run(host.server, "/vndialog open d Alex");
        // Logging out leaves no active session.
        host.leave(alex);
        assertNull(DialogManager.getActiveSession(alex));
    }

    @Test
    public void aTranslationIsUsedForThePlayersLanguage() throws Exception
    {
        write("config/vnmod/ola.json", "{'frames':[{'text':'Bom dia'}]}");
        write("config/vnmod/en_US/ola.json", "{'frames':[{'text':'Good morning'}]}");
        EntityPlayerMP alex = host.join("Alex", false);
        // With en_US set before opening, the file under config/vnmod/en_US/ is used, but the
        // session keeps the base dialog name.
        sendToServer(new LanguageMessage("en_US"));
        run(host.server, "/vndialog open ola Alex");
        assertTrue(last(alex, DialogMessage.class).json.contains("Good morning"));
        assertEquals("ola", DialogManager.getActiveSession(alex).dialog);
    }

    @Test
    public void theImagesOfReachableDialogsAreSentAhead() throws Exception
    {
        write("config/vnmod/a.json", "{'frames':[{'body':{'texture':'url:http://127.0.0.1/a.png'},"
                + "'choices':[{'text':'x','actions':[{'type':'open','value':'b'}]}]}]}");
        write("config/vnmod/b.json", "{'frames':[{'body':{'texture':'url:http://127.0.0.1/b.png'}},"
                + "{'body':{'texture':'url:http://127.0.0.1/a.png'}}]}");
        EntityPlayerMP alex = open("a", false);
        // Dialog b is reachable through an open action, so its textures are sent ahead. Only b.png
        // is listed because a.png already belongs to the open dialog, and the second use in b adds
        // nothing.
        assertEquals(Arrays.asList("url:http://127.0.0.1/b.png"), last(alex, LinksMessage.class).links);
    }
}
