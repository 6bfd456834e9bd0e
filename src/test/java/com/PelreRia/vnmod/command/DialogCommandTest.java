/*
 * Runs each /vndialog subcommand from the console or a player and checks the chat lines and
 * network messages it produces. Dialog JSON is written under config/vnmod first, and the command
 * reads it from there. The tests cover open with placeholders and condition-filtered choices,
 * loader errors, list order, close, reload and placares reports, aqui and npcs for story NPC
 * positions, the cnpc switch, help, and tab completion. Chat assertions compare exact strings,
 * including the section-sign colour codes.
 */
package com.PelreRia.vnmod.command;

import com.PelreRia.vnmod.ModTestBase;
import com.PelreRia.vnmod.messages.DialogMessage;
import com.PelreRia.vnmod.messages.SessionMessage;
import net.minecraft.command.ICommand;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DialogCommandTest extends ModTestBase
{
    @Test
    public void openSendsTheDialogWithPlaceholdersAndOnlyVisibleChoices() throws Exception
    {
        // Opening fills {player} from the target and {npc} from the npc= argument, with
        // underscores turned into spaces ("Velho_Joao" becomes "Velho Joao").
        write("config/vnmod/arco/ola.json", "{'frames':[{'speaker':'{npc}','text':'Oi {player}!','choices':["
                + "{'text':'Tchau','actions':[{'type':'command','value':'say segredo'}]},"
                + "{'text':'So op','conditions':[{'type':'op'}]}]}]}");
        EntityPlayerMP alex = host.join("Alex", false);
        run(host.server, "/vndialog open arco/ola Alex npc=Velho_Joao");
        DialogMessage msg = last(alex, DialogMessage.class);
        assertTrue(msg.json.contains("Oi Alex!"));
        assertTrue(msg.json.contains("Velho Joao"));
        assertTrue(msg.json.contains("Tchau"));
        // The op-only choice is dropped for this player, and action values such as "say segredo"
        // never reach the client, even for visible choices.
        assertFalse(msg.json.contains("So op"));
        assertFalse(msg.json.contains("segredo"));
        assertTrue(lastChat(host.server.chat).contains("aberto para Alex"));
    }

    @Test
    public void aBrokenDialogGivesTheLoaderErrorAndTheConsoleMustNameAPlayer() throws Exception
    {
        write("config/vnmod/quebrado.json", "{'frames':[{'text':'a','choices':[{'text':'b',"
                + "'actions':[{'type':'goto','value':'nada'}]}]}]}");
        EntityPlayerMP alex = host.join("Alex", true);
        // With no subcommand the name is treated as a dialog to open; the missing goto target is
        // reported with its place counted from 1: dialog quebrado, frame 1, option 1, action 1.
        run(alex, "/vndialog quebrado");
        assertEquals("\u00a7cFrame \"nada\" nao existe (acao goto em quebrado, frame 1, opcao 1, acao 1)", lastChat(alex.chat));
        run(alex, "/vndialog open sumido");
        assertEquals("\u00a7cDialogo nao encontrado: sumido", lastChat(alex.chat));
        // Neither failure sends a dialog to the player.
        assertNull(last(alex, DialogMessage.class));

        // From the console there is no sender to open for, so a target player is required.
        run(host.server, "/vndialog open quebrado");
        assertTrue(lastChat(host.server.chat).contains("Informe o jogador"));
    }

    @Test
    public void listShowsFoldersFirstThenDialogs() throws Exception
    {
        write("config/vnmod/b.json", "{}");
        write("config/vnmod/a.json", "{}");
        write("config/vnmod/pasta/c.json", "{}");
        run(host.server, "/vndialog list");
        // The last five lines are the header and its entries. The count of 4 covers two folders
        // and two dialogs, including an exemplos folder this test did not write. Folders come
        // before dialogs, each group alphabetical.
        int n = host.server.chat.size();
        assertEquals("\u00a76Dialogos em \u00a7fconfig/vnmod/ \u00a77(4)", host.server.chat.get(n - 5));
        assertEquals("\u00a7e  [pasta] exemplos/", host.server.chat.get(n - 4));
        assertEquals("\u00a7e  [pasta] pasta/", host.server.chat.get(n - 3));
        assertEquals("\u00a7f  a", host.server.chat.get(n - 2));
        assertEquals("\u00a7f  b", host.server.chat.get(n - 1));
        // Listing a folder shows dialogs with the folder prefix.
        run(host.server, "/vndialog list pasta");
        assertEquals("\u00a7f  pasta/c", lastChat(host.server.chat));
    }

    @Test
    public void closeReloadAndPlacaresReportWhatTheyDid() throws Exception
    {
        // This dialog names two objectives: moedas in a condition and chaves inside the command
        // action.
        write("config/vnmod/d.json", "{'frames':[{'choices':[{'text':'a','conditions':[{'type':'score','value':'moedas > 1'}],"
                + "'actions':[{'type':'command','value':'scoreboard players add {player} chaves 1'}]}]}]}");
        EntityPlayerMP alex = host.join("Alex", false);
        run(host.server, "/vndialog open d Alex");
        run(host.server, "/vndialog close Alex");
        assertEquals("\u00a7aDialogo fechado para 1 jogador(es).", lastChat(host.server.chat));
        // The close message carries the same session id as the dialog it ends.
        assertEquals(last(alex, DialogMessage.class).sessionId, last(alex, SessionMessage.class).sessionId);
        // A second close finds no open session and says so instead of counting zero.
        run(host.server, "/vndialog close Alex");
        assertEquals("\u00a7eNenhum dialogo aberto para Alex.", lastChat(host.server.chat));

        run(host.server, "/vndialog reload");
        // Reload reports one cached dialog cleared, the objectives found in dialogs (created and
        // listed sorted), and zero Custom NPC+ dialogs with a VN version.
        assertTrue(host.server.chat.contains("\u00a7aCache limpo (1 dialogo(s)). Os arquivos serao relidos na proxima abertura."));
        assertTrue(host.server.chat.contains("\u00a7aPlacares criados: \u00a7f[chaves, moedas]"));
        assertEquals("\u00a7aDialogos do Custom NPC+ com versao VN: \u00a7f0", lastChat(host.server.chat));

        // An objective no dialog uses is added and a new dialog brings in nova; placares then
        // counts three used objectives (chaves, moedas, nova), ignores extra, and creates only
        // nova.
        host.server.func_71218_a(0).func_96441_U().func_96535_a("extra", null);
        write("config/vnmod/e.json", "{'frames':[{'choices':[{'conditions':[{'type':'score','value':'nova = 1'}]}]}]}");
        run(host.server, "/vndialog placares");
        int n = host.server.chat.size();
        assertEquals("\u00a76Placares usados pelos dialogos (3):", host.server.chat.get(n - 5));
        assertEquals("\u00a7a  chaves (ok)", host.server.chat.get(n - 4));
        assertEquals("\u00a7eCriados agora: \u00a7f[nova]", host.server.chat.get(n - 1));
    }

    @Test
    public void aquiRecordsTheSendersPlaceAndNpcsListsTheStoryNpcs() throws Exception
    {
        write("config/vnmod/historia/npc/vila/ana.json", "{'frames':[{}]}");
        write("config/vnmod/historia/npc/vila/beto.json", "{'frames':[{}]}");
        EntityPlayerMP alex = host.join("Alex", true);
        // The position 10.5, 64, -3.2 is reported as 10 64 -4, so each coordinate is rounded down.
        alex.func_70107_b(10.5, 64, -3.2);
        // The historia/npc/ prefix is stripped, so both forms register the key vila/ana, and the
        // second run finds it already present.
        run(alex, "/vndialog aqui historia/npc/vila/ana");
        assertEquals("\u00a7aRegistrado: \u00a7fvila/ana em 10 64 -4", lastChat(alex.chat));
        run(alex, "/vndialog aqui vila/ana");
        assertEquals("\u00a77Ja estava: \u00a7fvila/ana em 10 64 -4", lastChat(alex.chat));
        // The registry is written both to config/vnmod and to the world folder.
        assertTrue(read("config/vnmod/npcs.json").contains("\"vila/ana\""));
        assertTrue(read("world/vnmod/npcs.json").contains("\"vila/ana\""));

        run(alex, "/vndialog npcs");
        int n = alex.chat.size();
        // Each dialog under historia/npc gets a line, green with its position and dimension or red
        // when missing, followed by a count line.
        assertEquals("\u00a7a  vila/ana \u00a7710 64 -4 dim 0", alex.chat.get(n - 3));
        assertTrue(alex.chat.get(n - 2).startsWith("\u00a7c  vila/beto"));
        assertEquals("\u00a771 com posicao, 1 faltando.", lastChat(alex.chat));
    }

    @Test
    public void cnpcSwitchesForEveryoneOrForTheSenderAlone()
    {
        EntityPlayerMP alex = host.join("Alex", true);
        // The global switch is stored in cnpc.properties.
        run(alex, "/vndialog cnpc off");
        assertTrue(alex.chat.contains("\u00a76Dialogos do CNPC no VN: \u00a7cDESLIGADO \u00a77(0 com versao VN)"));
        assertTrue(read0("config/vnmod/cnpc.properties").contains("substituir=false"));
        run(alex, "/vndialog cnpc on");
        // The "eu" form changes only the sender's setting, and the bare command reports that
        // personal state.
        run(alex, "/vndialog cnpc eu off");
        run(alex, "/vndialog cnpc");
        assertEquals("\u00a7eDesligado so para voce (/vndialog cnpc eu on).", lastChat(alex.chat));
        run(alex, "/vndialog cnpc talvez");
        assertEquals("\u00a7cUso: /vndialog cnpc [on|off|eu on|eu off]", lastChat(alex.chat));
    }

    /**
     * Turns read()'s checked IOException into an AssertionError for a test that declares no
     * exceptions.
     */
    private String read0(String path)
    {
        try
        {
            return read(path);
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void helpAndTabCompletion() throws Exception
    {
        write("config/vnmod/arco/intro.json", "{}");
        write("config/vnmod/arco/sub/fim.json", "{}");
        host.join("Alex", false);
        run(host.server, "/vndialog help");
        assertEquals("\u00a77Dialogos em subpastas: \u00a7fpasta/nome", lastChat(host.server.chat));
        ICommand command = (ICommand) host.server.func_71187_D().func_71555_a().get("vndialog");
        // Subcommands complete by prefix. For open, dialog paths match ignoring case and include
        // subfolders. The third argument completes player names, and list completes folders only.
        assertEquals(Arrays.asList("close", "cnpc"), command.func_71516_a(host.server, new String[] {"c"}));
        assertEquals(Arrays.asList("arco/intro", "arco/sub/fim"), command.func_71516_a(host.server, new String[] {"open", "ARCO/"}));
        assertEquals(Arrays.asList("Alex"), command.func_71516_a(host.server, new String[] {"open", "arco/intro", "a"}));
        assertEquals(Arrays.asList("arco", "arco/sub"), command.func_71516_a(host.server, new String[] {"list", "a"}));
    }
}
