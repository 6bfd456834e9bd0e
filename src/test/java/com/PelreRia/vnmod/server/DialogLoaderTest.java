/*
 * Unit tests of DialogLoader's static helpers, run without a server: name normalization, scenario
 * validation messages and frame reference lookup. The invalid helper parses test JSON into a
 * Scenario, validates it under the name "d" and returns the DialogException message. Each expected
 * message also pins down the 1-based location text (frame, option, route, action, condition) that
 * the validator reports.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.DialogFrame;
import com.PelreRia.vnmod.Scenario;
import com.google.gson.Gson;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DialogLoaderTest
{
    /**
     * Single quotes become double quotes so the test JSON needs no escapes. As a result, test JSON
     * cannot contain a literal apostrophe.
     */
    private static String invalid(String json)
    {
        try
        {
            DialogLoader.validateScenario("d", new Gson().fromJson(json.replace('\'', '"'), Scenario.class));
        }
        catch (DialogLoader.DialogException e)
        {
            return e.getMessage();
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("accepted: " + json);
        return null;
    }

    @Test
    public void namesAreNormalizedAndUnsafeOnesRefused()
    {
        // Expected results: surrounding spaces trimmed, backslashes turned into slashes, and the
        // .json suffix dropped whatever its case. For "/a/.json", removing the suffix leaves
        // "/a/", and stripping the outer slashes leaves "a".
        assertEquals("arc1/intro", DialogLoader.normalizeName(" arc1\\intro.JSON "));
        assertEquals("a", DialogLoader.normalizeName("/a/.json"));
        // Null is expected for a parent step, an empty segment, a space inside the name, or a name
        // with nothing left.
        assertNull(DialogLoader.normalizeName("../segredo"));
        assertNull(DialogLoader.normalizeName("a//b"));
        assertNull(DialogLoader.normalizeName("a b"));
        assertNull(DialogLoader.normalizeName("/"));
    }

    @Test
    public void scenarioRulesNameTheFault()
    {
        // Gson yields null for empty input, so an empty file gets its own message rather than a
        // parse error.
        assertEquals("Arquivo vazio: d", invalid(""));
        assertEquals("O dialogo d nao tem nenhum frame.", invalid("{'frames':[]}"));
        // Ids are compared after trimming, so " x " repeats "x".
        assertEquals("id de frame repetido \"x\" em d", invalid("{'frames':[{'id':'x'},{'id':' x '}]}"));
        // Condition types are matched ignoring case: "COR" is reported as "cor", followed by the
        // list of accepted types.
        assertEquals("Tipo de condicao desconhecido \"cor\" em d, frame 1, opcao 1, condicao 1 "
                + "(use op, permission, item, score, level, dialogo, quest ou cnpc_disponivel)",
                invalid("{'frames':[{'choices':[{'conditions':[{'type':'COR'}]}]}]}"));
        assertEquals("Nivel invalido \"x\" em d, rota 1, condicao 1",
                invalid("{'frames':[{}],'routes':[{'conditions':[{'type':'level','value':'x'}],'open':'a'}]}"));
        // A route with no dialog to open reports the missing value as "null".
        assertEquals("Dialogo invalido \"null\" em d, rota 1", invalid("{'frames':[{}],'routes':[{}]}"));
        // Only the prefix is checked because the message ends with the list of allowed actions.
        assertTrue(invalid("{'frames':[{}],'onEnd':[{'type':'goto','value':'1'}]}")
                .startsWith("Acao \"goto\" nao permitida em d, ao terminar, acao 1 (permitidas: ["));
        assertEquals("\"as\" deve ser server ou player em d, frame 1, opcao 1, acao 1",
                invalid("{'frames':[{'choices':[{'actions':[{'type':'command','value':'say','as':'op'}]}]}]}"));
        assertEquals("Opcao do CNPC invalida \"100\" em d, frame 1, opcao 1, acao 1 (use o slot da opcao: 0, 1, 2...)",
                invalid("{'frames':[{'choices':[{'actions':[{'type':'cnpc_opcao','value':'100'}]}]}]}"));
        // Ten choices exceed the limit of 9 per frame.
        assertEquals("Mais de 9 opcoes em d, frame 1",
                invalid("{'frames':[{'choices':[{},{},{},{},{},{},{},{},{},{}]}]}"));
    }

    @Test
    public void frameReferencesAreIdsFirstThenOneBasedNumbers()
    {
        DialogFrame intro = new DialogFrame();
        intro.id = "intro";
        DialogFrame one = new DialogFrame();
        one.id = "1";
        List<DialogFrame> frames = Arrays.asList(intro, one, new DialogFrame());
        // Ids are tried first, after trimming. "1" matches the frame whose id is "1" (index 1)
        // rather than the first frame. "3" matches no id, so it is read as a 1-based number and
        // gives index 2.
        assertEquals(0, DialogLoader.frameIndexOf(frames, " intro "));
        assertEquals(1, DialogLoader.frameIndexOf(frames, "1"));
        assertEquals(2, DialogLoader.frameIndexOf(frames, "3"));
        // "0" and "4" fall outside the 1-based range 1..3, and "fim" is neither an id nor a
        // number, so each gives -1.
        assertEquals(-1, DialogLoader.frameIndexOf(frames, "0"));
        assertEquals(-1, DialogLoader.frameIndexOf(frames, "4"));
        assertEquals(-1, DialogLoader.frameIndexOf(frames, "fim"));
    }
}
