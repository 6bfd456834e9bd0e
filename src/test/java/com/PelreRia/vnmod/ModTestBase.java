package com.PelreRia.vnmod;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import stubhost.GameHost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * An integrated server with its local client on a fresh folder, VN Mod loaded and started as the
 * host does it. The first player to join is the local client's.
 */
public abstract class ModTestBase
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected GameHost host;
    /** Every screen the client was asked to open, in order. */
    protected final List<GuiScreen> asked = new ArrayList<GuiScreen>();

    @Before
    public void startGame() throws Exception
    {
        host = new GameHost(tmp.getRoot(), true);
        // Registered before the mod's, so it sees every screen asked for, even those the
        // activation lock then cancels.
        MinecraftForge.EVENT_BUS.register(this);
        beforeStart();
        host.loadMod(VNMod.class);
        host.start();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void screenAsked(GuiOpenEvent event)
    {
        asked.add(event.gui);
    }

    /** Sets the screen up on the client, as the game does once the lock lets it through. */
    protected <T extends GuiScreen> T show(T screen)
    {
        return show(screen, 427, 240);
    }

    protected <T extends GuiScreen> T show(T screen, int width, int height)
    {
        screen.func_146280_a(host.client, width, height);
        host.client.field_71462_r = screen;
        return screen;
    }

    /** Calls a (protected) input method of the screen, as the game's input loop does. */
    protected static void input(GuiScreen screen, String method, Object... args)
    {
        for (Method m : GuiScreen.class.getDeclaredMethods())
        {
            if (m.getName().equals(method))
            {
                try
                {
                    m.setAccessible(true);
                    m.invoke(screen, args);
                    return;
                }
                catch (InvocationTargetException e)
                {
                    throw new RuntimeException(e.getCause());
                }
                catch (IllegalAccessException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    protected static void click(GuiScreen screen, int x, int y)
    {
        input(screen, "func_73864_a", x, y, 0);
    }

    protected static void key(GuiScreen screen, char c, int code)
    {
        input(screen, "func_73869_a", c, code);
    }

    protected static void type(GuiScreen screen, String text)
    {
        for (char c : text.toCharArray()) key(screen, c, 0);
    }

    /** Clicks the middle of the button with that id. */
    protected static void press(GuiScreen screen, int id)
    {
        for (Object o : screen.field_146292_n)
        {
            GuiButton b = (GuiButton) o;
            if (b.field_146127_k == id)
            {
                click(screen, b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2);
                return;
            }
        }
        throw new IllegalArgumentException("no button " + id);
    }

    /** The screen asked for last. */
    @SuppressWarnings("unchecked")
    protected <T extends GuiScreen> T lastAsked()
    {
        return (T) asked.get(asked.size() - 1);
    }

    /** A private field of the screen, for what it only draws. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name)
    {
        try
        {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Lets requests and replies cross between the client and the server. */
    protected void settle()
    {
        for (int i = 0; i < 3; i++) host.tick();
    }

    /** Files a test needs before the server starts. */
    protected void beforeStart() throws IOException
    {
    }

    @After
    public void stopGame()
    {
        if (net.minecraft.server.MinecraftServer.func_71276_C() != null) host.stop();
    }

    protected File file(String path)
    {
        return new File(tmp.getRoot(), path);
    }

    protected void write(String path, String text) throws IOException
    {
        FileUtils.writeStringToFile(file(path), text.replace('\'', '"'), "UTF-8");
    }

    protected String read(String path) throws IOException
    {
        return FileUtils.readFileToString(file(path), "UTF-8");
    }

    /** Runs a command line as the sender, then lets the server run its queued tasks. */
    protected void run(net.minecraft.command.ICommandSender sender, String line)
    {
        host.run(sender, line);
        host.tick();
    }

    /** The last message of that type the player got, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends IMessage> T last(EntityPlayerMP player, Class<T> type)
    {
        List<IMessage> got = player.field_71135_a.received;
        for (int i = got.size() - 1; i >= 0; i--)
        {
            if (type.isInstance(got.get(i))) return (T) got.get(i);
        }
        return null;
    }

    /** Sends a message from the local client, then lets the server handle it. */
    protected void sendToServer(IMessage message)
    {
        VNMod.NETWORK.sendToServer(message);
        host.tick();
    }

    protected static String lastChat(List<String> chat)
    {
        return chat.isEmpty() ? null : chat.get(chat.size() - 1);
    }
}
