package com.PelreRia.vnmod;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import net.minecraft.entity.player.EntityPlayerMP;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import stubhost.GameHost;

import java.io.File;
import java.io.IOException;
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

    @Before
    public void startGame() throws Exception
    {
        host = new GameHost(tmp.getRoot(), true);
        beforeStart();
        host.loadMod(VNMod.class);
        host.start();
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
