// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.client;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The local client: no window; it keeps the open screen and runs scheduled tasks each tick. */
public class Minecraft {
    private static Minecraft instance;

    public EntityPlayer field_71439_g;
    public World field_71441_e;
    public GuiScreen field_71462_r;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft func_71410_x() {
        return instance;
    }

    /** Called by the host when the client goes away. */
    public static void clearInstance() {
        instance = null;
    }

    /** displayGuiScreen: a canceled GuiOpenEvent leaves the current screen as it is. */
    public void func_147108_a(GuiScreen screen) {
        GuiOpenEvent event = new GuiOpenEvent(screen);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        field_71462_r = event.gui;
    }

    /** Runs the task on the client thread, at the next tick. */
    public void func_152344_a(Runnable task) {
        tasks.add(task);
    }

    /** Called by the host on each client tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
