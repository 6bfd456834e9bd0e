package com.PelreRia.vnmod.command;

import com.PelreRia.vnmod.ModTestBase;
import com.PelreRia.vnmod.messages.DialogMessage;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DialogCommandTest extends ModTestBase
{
    @Test
    public void openSendsTheDialogWithPlaceholdersAndOnlyVisibleChoices() throws Exception
    {
        write("config/vnmod/arco/ola.json", "{'frames':[{'speaker':'{npc}','text':'Oi {player}!','choices':["
                + "{'text':'Tchau','actions':[{'type':'command','value':'say segredo'}]},"
                + "{'text':'So op','conditions':[{'type':'op'}]}]}]}");
        EntityPlayerMP alex = host.join("Alex", false);
        run(host.server, "/vndialog open arco/ola Alex npc=Velho_Joao");
        DialogMessage msg = last(alex, DialogMessage.class);
        assertTrue(msg.json.contains("Oi Alex!"));
        assertTrue(msg.json.contains("Velho Joao"));
        assertTrue(msg.json.contains("Tchau"));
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
        run(alex, "/vndialog quebrado");
        assertEquals("\u00a7cFrame \"nada\" nao existe (acao goto em quebrado, frame 1, opcao 1, acao 1)", lastChat(alex.chat));
        run(alex, "/vndialog open sumido");
        assertEquals("\u00a7cDialogo nao encontrado: sumido", lastChat(alex.chat));
        assertNull(last(alex, DialogMessage.class));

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
        int n = host.server.chat.size();
        assertEquals("\u00a76Dialogos em \u00a7fconfig/vnmod/ \u00a77(3)", host.server.chat.get(n - 4));
        assertEquals("\u00a7e  [pasta] pasta/", host.server.chat.get(n - 3));
        assertEquals("\u00a7f  a", host.server.chat.get(n - 2));
        assertEquals("\u00a7f  b", host.server.chat.get(n - 1));
        run(host.server, "/vndialog list pasta");
        assertEquals("\u00a7f  pasta/c", lastChat(host.server.chat));
    }
}
