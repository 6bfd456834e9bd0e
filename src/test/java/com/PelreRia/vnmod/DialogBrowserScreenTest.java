/*
 * Drives the dialog browser by clicking list rows and typing, on dialog files written into
 * config/vnmod before it opens. It checks that a file opens in the scene editor with its name and
 * folder, that search finds nested files, and that folder creation, cloning, deletion and the
 * scoreboard list work.
 */
package com.PelreRia.vnmod;

import net.minecraft.client.gui.GuiTextField;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DialogBrowserScreenTest extends ModTestBase
{
    /**
     * Y of the first list row and the step between rows; row n is clicked at ROW0 + n * ROW_H.
     */
    private static final int ROW0 = 46 + 8, ROW_H = 22;

    private DialogBrowserScreen open() throws Exception
    {
        write("config/vnmod/arco/intro.json", "{'frames':[{'text':'intro'}]}");
        write("config/vnmod/arco/sub/fim.json", "{'frames':[{'text':'fim'}]}");
        // The score condition here is what later puts fama on the scoreboard list.
        write("config/vnmod/solto.json", "{'frames':[{'text':'solto'},{'choices':[{'conditions':[{'type':'score','value':'fama > 2'}]}]}]}");
        host.join("Dev", false);
        DialogBrowserScreen screen = show(new DialogBrowserScreen());
        settle();
        return screen;
    }

    private SceneEditorScreen lastEditor()
    {
        return (SceneEditorScreen) asked.get(asked.size() - 1);
    }

    @Test
    public void listsNavigatesSearchesAndOpensADialogInTheEditor() throws Exception
    {
        DialogBrowserScreen screen = open();
        // root: arco/, exemplos/, solto.json
        click(screen, 40, ROW0);
        settle();
        // arco: .., sub/, intro.json
        click(screen, 40, ROW0 + 2 * ROW_H);
        settle();
        assertEquals("intro", field(lastEditor(), "sceneName"));
        assertEquals("arco", field(lastEditor(), "sceneFolder"));

        key(screen, '\0', 1); // Esc with an empty search closes the browser
        screen = show(new DialogBrowserScreen());
        settle();
        type(screen, "fim");
        // Waits before settling; after that the first row holds the only match, fim.json from
        // arco/sub.
        Thread.sleep(300);
        settle();
        click(screen, 40, ROW0);
        settle();
        assertEquals("fim", field(lastEditor(), "sceneName"));
        assertEquals("arco/sub", field(lastEditor(), "sceneFolder"));
    }

    @Test
    public void makesFoldersClonesDeletesAndShowsTheScoreboards() throws Exception
    {
        DialogBrowserScreen screen = open();
        // 240 is the screen height that show uses by default.
        click(screen, 100, 240 - 52 + 4); // the new-folder field
        type(screen, "nova pasta");
        press(screen, 1);
        settle();
        // The space in the typed name became an underscore in the folder name.
        assertTrue(file("config/vnmod/nova_pasta").isDirectory());

        // root now: arco/, exemplos/, nova_pasta/, solto.json
        click(screen, 360, ROW0 + 3 * ROW_H);
        this.<GuiTextField>field(screen, "cloneField").func_146180_a("copia");
        key(screen, '\n', 28);
        settle();
        assertTrue(read("config/vnmod/copia.json").contains("solto"));

        // root now: arco/, exemplos/, nova_pasta/, copia.json, solto.json
        click(screen, 300, ROW0 + 4 * ROW_H);
        key(screen, '\n', 28);
        settle();
        assertTrue(!file("config/vnmod/solto.json").exists());
        assertTrue(file("config/vnmod/.lixeira/registro.log").isFile());

        press(screen, 3);
        settle();
        List<String> placares = field(screen, "placares");
        // solto.json is gone by now, but copia.json, cloned from it, still holds the fama
        // condition.
        assertTrue(placares.contains("fama (ok)"));
    }
}
