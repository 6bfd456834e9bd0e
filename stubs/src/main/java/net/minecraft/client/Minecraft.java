// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.client;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The local client: no window; it keeps the open screen and runs scheduled tasks each tick. */
public class Minecraft {
    private static Minecraft instance;

    public EntityPlayer field_71439_g;
    public World field_71441_e;
    public GuiScreen field_71462_r;
    /** Display size in pixels. */
    public int field_71443_c = 854, field_71440_d = 480;
    public FontRenderer field_71466_p = new FontRenderer();
    private final TextureManager textures = new TextureManager();
    /** Reads assets/domain/path from the class path, as the game's default resource pack does. */
    private final IResourceManager resources = new IResourceManager() {
        public IResource func_110536_a(ResourceLocation location) throws IOException {
            final InputStream in = Minecraft.class.getResourceAsStream(
                    "/assets/" + location.func_110624_b() + "/" + location.func_110623_a());
            if (in == null) throw new FileNotFoundException(location.toString());
            return new IResource() {
                public InputStream func_110527_b() {
                    return in;
                }
            };
        }
    };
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

    /**
     * displayGuiScreen: a canceled GuiOpenEvent leaves the current screen as it is; otherwise the
     * old screen is closed and the new one is sized to the scaled display and initialised.
     */
    public void func_147108_a(GuiScreen screen) {
        GuiOpenEvent event = new GuiOpenEvent(screen);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = event.gui;
        if (event.gui != null) {
            int scale = new ScaledResolution(this, field_71443_c, field_71440_d).func_78325_e();
            event.gui.func_146280_a(this, field_71443_c / scale, field_71440_d / scale);
        }
    }

    public IResourceManager func_110442_L() {
        return resources;
    }

    public TextureManager func_110434_K() {
        return textures;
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
