/*
 * Client-side proxy: the calls that arrive from message handling never touch Minecraft directly
 * but add a Runnable to a queue. onClientTick empties that queue on the client thread at the end
 * of each tick, and each tick it also checks RequestSender timeouts and syncs the locale.
 * openStartScreen is the one hook that acts at once.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.activation.ClientGuiBlocker;
import com.PelreRia.vnmod.messages.ResultMessage;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.common.MinecraftForge;

public class ClientProxy extends CommonProxy
{
    /**
     * A concurrent FIFO queue, so other threads can add tasks while the tick drains them without
     * locking.
     */
    private static final Queue<Runnable> PENDING = new ConcurrentLinkedQueue<Runnable>();

    @Override
    public void registerHandlers()
    {
        FMLCommonHandler.instance().bus().register(this);
        ClientGuiBlocker blocker = new ClientGuiBlocker();
        // The blocker is registered on both the Forge and the FML buses, so it gets events posted
        // to either.
        MinecraftForge.EVENT_BUS.register(blocker);
        FMLCommonHandler.instance().bus().register(blocker);
    }

    @Override
    public void openDialog(final int sid, final String json, final String editar)
    {
        PENDING.add(new Runnable()
        {
            public void run()
            {
                Minecraft.func_71410_x().func_147108_a(new DialogScreen(sid, json, editar));
            }
        });
    }

    @Override
    public void closeDialog(final int sid)
    {
        PENDING.add(new Runnable()
        {
            public void run()
            {
                GuiScreen gui = Minecraft.func_71410_x().field_71462_r;
                // Closes only the dialog with the matching session id; a close for any other
                // session, or when no dialog is open, is ignored.
                if (gui instanceof DialogScreen && ((DialogScreen) gui).getSessionId() == sid)
                {
                    ((DialogScreen) gui).closeFromServer();
                }
            }
        });
    }

    @Override
    public void preloadLinks(final List<String> links)
    {
        PENDING.add(new Runnable()
        {
            public void run()
            {
                UrlImageCache.preload(links);
            }
        });
    }

    @Override
    public void setDialogFrame(final int sid, final int frame)
    {
        PENDING.add(new Runnable()
        {
            public void run()
            {
                GuiScreen gui = Minecraft.func_71410_x().field_71462_r;
                // Same session check as closing: a frame change for another session is dropped.
                if (gui instanceof DialogScreen && ((DialogScreen) gui).getSessionId() == sid)
                {
                    ((DialogScreen) gui).gotoFrame(frame);
                }
            }
        });
    }

    @Override
    public void handleResponse(final ResultMessage msg)
    {
        PENDING.add(new Runnable()
        {
            public void run()
            {
                // Running this from the tick keeps RequestSender's plain HashMap on the same
                // thread as checkTimeouts.
                RequestSender.handleResponse(msg);
            }
        });
    }

    @Override
    public void openStoryTest(final String json, final int atual)
    {
        PENDING.add(new Runnable()
        {
            public void run()
            {
                Minecraft.func_71410_x().func_147108_a(new HistoryTestScreen(json, atual));
            }
        });
    }

    @Override
    public void openStartScreen()
    {
        // Not queued: it sets the screen immediately, so it must be called on the client thread.
        Minecraft.func_71410_x().func_147108_a(new DialogBrowserScreen());
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e)
    {
        // Only the END phase, so the work runs once per tick instead of twice.
        if (e.phase != TickEvent.Phase.END) return;
        RequestSender.checkTimeouts();
        LocaleSync.syncLocale();
        Runnable r;
        // Drains until empty, including tasks added during the drain; each task's exception is
        // caught so the tasks after it still run.
        while ((r = PENDING.poll()) != null)
        {
            try
            {
                r.run();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
