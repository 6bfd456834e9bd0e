/*
 * Drives the scene editor screen with simulated clicks, typing, button presses and keys. It then
 * parses the JSON the editor writes under config/vnmod and checks the fields of the resulting
 * Scenario. The first test covers speaker, text, the eyes frame list, adding a frame, opening the
 * saved scene by command, and the overwrite prompt raised when a second editor saves to the same
 * path. The second test opens the choice, event, animation and image picker sub-screens from the
 * editor, takes each one from lastAsked(), and shows the editor again before the next click.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.DialogMessage;
import com.google.gson.Gson;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SceneEditorScreenTest extends ModTestBase
{
    /**
     * Parses a saved scene with Gson; the path is relative to config/vnmod and has no extension,
     * so "arco/novo" reads config/vnmod/arco/novo.json.
     */
    private Scenario saved(String path) throws IOException
    {
        return new Gson().fromJson(read("config/vnmod/" + path + ".json"), Scenario.class);
    }

    @Test
    public void editsFramesTextAndPartsSavesAndAsksBeforeOverwriting() throws Exception
    {
        // Dev must be joined so the command later in the test has a player to send the dialog to.
        EntityPlayerMP dev = host.join("Dev", false);
        // Folder "arco" and name "novo" combine into the saved path arco/novo; the 960x540 size is
        // what the click coordinates below are laid out for.
        SceneEditorScreen editor = show(new SceneEditorScreen("arco", "novo", null), 960, 540);
        click(editor, 300, 410);
        type(editor, "Ana");
        click(editor, 300, 460);
        type(editor, "Ola mundo");
        click(editor, 20, 90); // the eyes field
        type(editor, "olhos/a.png;olhos/b.png");
        // The eyes assertion reads frame index 1, the frame this press adds, while speaker and
        // text are checked on frame 0.
        press(editor, 12); // "+Frame"
        // Button 0 saves; settle() is called before every file read that follows a save.
        press(editor, 0);
        settle();
        Scenario scene = saved("arco/novo");
        assertEquals(2, scene.frames.size());
        assertEquals("Ana", scene.frames.get(0).speaker);
        assertEquals("Ola mundo", scene.frames.get(0).text);
        assertEquals(Arrays.asList("olhos/a.png", "olhos/b.png"), scene.frames.get(1).eyes.frames);

        // Opening the saved file by console command must deliver its text to Dev, so what the
        // editor writes loads as a playable dialog.
        run(host.server, "/vndialog open arco/novo Dev");
        assertTrue(last(dev, DialogMessage.class).json.contains("Ola mundo"));

        // A second editor for the same path starts with no content and tries to save over the
        // existing file.
        SceneEditorScreen other = show(new SceneEditorScreen("arco", "novo", null), 960, 540);
        press(other, 0);
        settle();
        // Instead of writing, the save raises modal 2, and the file still holds the first editor's
        // text.
        assertEquals(2, (int) this.<Integer>field(other, "modal"));
        assertTrue(read("config/vnmod/arco/novo.json").contains("Ola mundo"));
        // Confirming the prompt writes the second editor's content, which lacks the earlier text.
        key(other, '\n', 28); // "Sobrescrever"
        settle();
        assertFalse(read("config/vnmod/arco/novo.json").contains("Ola mundo"));
    }

    @Test
    public void choiceEventAnimationAndImageScreensChangeTheSavedScene() throws Exception
    {
        host.join("Dev", false);
        // An empty folder puts the scene directly at config/vnmod/filhos.json.
        SceneEditorScreen editor = show(new SceneEditorScreen("", "filhos", null), 960, 540);

        press(editor, 15); // "Escolhas"
        // The editor creates each sub-screen itself; lastAsked() returns the one it asked to
        // display.
        DialogEditScreen choices = show(this.<DialogEditScreen>lastAsked());
        click(choices, 50, 50); // + Opcao
        // The new option already has a default label, so " sim" is appended and gives "Opcao 1
        // sim".
        type(choices, " sim");
        click(choices, 200, 120); // + Acao
        type(choices, "say oi");
        // On the actions tab this spot sets the action's runner to "player"; on the conditions tab
        // the same spot sets the negation flag checked below.
        click(choices, 270, 120); // run as the player
        click(choices, 274, 88); // conditions tab
        click(choices, 200, 120); // + Condicao
        type(choices, "minecraft:diamond 2");
        click(choices, 270, 120); // NAO
        press(choices, 0);
        show(editor, 960, 540);

        press(editor, 16); // "Eventos"
        DialogEditScreen events = show(this.<DialogEditScreen>lastAsked());
        // Button 1 turns escaping off, which is saved as canEscape false.
        press(events, 1); // Esc not allowed
        click(events, 20, 190);
        // The value typed here ends up in the scene's cnpc field as 42.
        type(events, "42");
        click(events, 50, 71); // "Ao terminar"
        click(events, 200, 76); // + Acao
        type(events, "say fim");
        // Closing with this key keeps the typed values, because the assertions find them in the
        // saved scene.
        key(events, '\0', 1);
        show(editor, 960, 540);

        click(editor, 160, 90); // "..." of the eyes
        AnimationEditScreen animation = show(this.<AnimationEditScreen>lastAsked(), 960, 540);
        click(animation, 235, 496);
        // The saved speed is asserted as exactly 80, so these three key presses must leave the
        // field empty before "80" is typed.
        for (int i = 0; i < 3; i++) key(animation, '\0', 14);
        type(animation, "80");
        click(animation, 450, 496);
        key(animation, '\0', 14);
        // After "-5" is typed here, the saved duration is asserted as -1.
        type(animation, "-5");
        press(animation, 3); // blink
        press(animation, 1); // + Adicionar frame
        ImagePickerScreen bundled = show(this.<ImagePickerScreen>lastAsked());
        // The filter text picks the bundled image "branco", which is saved with its folder as
        // teste/branco.png and becomes the only eyes frame.
        type(bundled, "branco");
        key(bundled, '\n', 28);
        press(animation, 0);
        show(editor, 960, 540);

        click(editor, 160, 44); // "..." of the body
        ImagePickerScreen link = show(this.<ImagePickerScreen>lastAsked());
        click(link, 20, 220);
        type(link, "http://127.0.0.1/corpo.png");
        key(link, '\n', 28);
        show(editor, 960, 540);
        press(editor, 0);
        settle();

        Scenario scene = saved("filhos");
        Choice choice = scene.frames.get(0).choices.get(0);
        assertEquals("Opcao 1 sim", choice.text);
        assertEquals("say oi", choice.actions.get(0).value);
        assertEquals("player", choice.actions.get(0).as);
        assertEquals("minecraft:diamond 2", choice.conditions.get(0).value);
        assertTrue(choice.conditions.get(0).not);
        assertFalse(scene.canEscape);
        assertEquals(42, scene.cnpc);
        assertEquals("say fim", scene.onEnd.get(0).value);
        SpriteLayer eyes = scene.frames.get(0).eyes;
        assertEquals(80, eyes.speed);
        assertEquals(-1, eyes.duration);
        assertTrue(eyes.blink);
        assertEquals(Arrays.asList("teste/branco.png"), eyes.frames);
        assertEquals("url:http://127.0.0.1/corpo.png", scene.frames.get(0).body.texture);
    }
}
