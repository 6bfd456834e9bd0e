// Stand-in for the game host (the Minecraft 1.7.10 integrated server with its local client, and
// the part of Forge Mod Loader that loads mods), for building and testing VN Mod only; not part of
// the mod.
package stubhost;

import com.mojang.authlib.GameProfile;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import noppes.npcs.controllers.DialogController;
import noppes.npcs.controllers.QuestController;
import noppes.npcs.scripted.NpcAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One game in a folder: a server on it and, when asked, a local client whose player is the first
 * to join. Mods are loaded through their @Mod, @SidedProxy and @Mod.EventHandler annotations.
 */
public class GameHost {
    public final MinecraftServer server;
    public final Minecraft client;
    private final List<Object> mods = new ArrayList<Object>();

    public GameHost(File folder, boolean withClient) {
        MinecraftForge.EVENT_BUS.clear();
        FMLCommonHandler.instance().bus().clear();
        NpcAPI.EVENT_BUS.clear();
        Loader.instance().setConfigDir(new File(folder, "config"));
        new DialogController();
        new QuestController();
        client = withClient ? new Minecraft() : null;
        if (!withClient) Minecraft.clearInstance();
        server = new MinecraftServer(folder, withClient, withClient ? "Dev" : null);
        if (client != null) client.field_71441_e = new World(new File(folder, "world"), 0, true, null);
    }

    /** Creates the mod, sets its proxy for the side, and calls its init handler. */
    public Object loadMod(Class<?> modClass) throws Exception {
        Mod mod = modClass.getAnnotation(Mod.class);
        Loader.addMod(mod.modid());
        for (Field field : modClass.getDeclaredFields()) {
            SidedProxy sided = field.getAnnotation(SidedProxy.class);
            if (sided == null) continue;
            Class<?> proxy;
            try {
                proxy = Class.forName(client != null ? sided.clientSide() : sided.serverSide());
            } catch (ClassNotFoundException e) {
                proxy = Class.forName(sided.serverSide());
            }
            field.set(null, proxy.newInstance());
        }
        Object instance = modClass.newInstance();
        mods.add(instance);
        fire(new FMLInitializationEvent());
        return instance;
    }

    /** Server starting, then started. */
    public void start() {
        fire(new FMLServerStartingEvent(server));
        fire(new FMLServerStartedEvent());
    }

    public void stop() {
        for (Object p : new ArrayList<Object>(server.func_71203_ab().field_72404_b)) leave((EntityPlayerMP) p);
        fire(new FMLServerStoppedEvent());
        MinecraftServer.clearInstance();
    }

    private void fire(Object event) {
        for (Object mod : mods) {
            GameRegistry.activeModId = mod.getClass().getAnnotation(Mod.class).modid();
            for (Method m : mod.getClass().getMethods()) {
                if (m.getAnnotation(Mod.EventHandler.class) != null && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(mod, event);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        GameRegistry.activeModId = "minecraft";
    }

    /** A player joins at 0 64 0 (the local client's, if it has none yet); offline-mode UUID. */
    public EntityPlayerMP join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(Charset.forName("UTF-8")));
        GameProfile profile = new GameProfile(id, name);
        World world = server.func_71218_a(0);
        EntityPlayerMP player = new EntityPlayerMP(server, world, profile);
        new NetHandlerPlayServer(player);
        player.func_70107_b(0, 64, 0);
        if (op) server.func_71203_ab().addOp(name);
        server.func_152358_ax().func_152649_a(profile);
        server.func_71203_ab().field_72404_b.add(player);
        if (client != null && client.field_71439_g == null) client.field_71439_g = player;
        world.func_72838_d(player);
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(EntityPlayerMP player) {
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.func_71203_ab().field_72404_b.remove(player);
        server.func_71218_a(0).field_72996_f.remove(player);
        if (client != null && client.field_71439_g == player) {
            client.field_71439_g = null;
            post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent());
        }
    }

    public void die(EntityPlayerMP player) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player));
        player.field_70128_L = true;
    }

    public void changeDimension(EntityPlayerMP player, int dimension) {
        player.field_71093_bK = dimension;
        post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }

    /** A right-click with the item, on the server, or on the local client when asked. */
    public ItemStack useItem(EntityPlayerMP player, ItemStack stack, boolean onClient) {
        World world = onClient ? client.field_71441_e : player.field_70170_p;
        return stack.func_77973_b().func_77659_a(stack, world, player);
    }

    /** Runs a command line; the sender is told of errors. @return how many times it ran */
    public int run(ICommandSender sender, String line) {
        return server.func_71187_D().func_71556_a(sender, line);
    }

    /** One game tick: server START and END, then, with a client, its tasks, the open screen's update and client ticks. */
    public void tick() {
        server.tick();
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        if (client != null) {
            client.runTasks();
            if (client.field_71462_r != null) client.field_71462_r.func_73876_c();
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    private static void post(Event event) {
        FMLCommonHandler.instance().bus().post(event);
    }

    /** The item a mod registered, by its full name. */
    public static Item item(String name) {
        return (Item) Item.field_150901_e.func_82594_a(name);
    }
}
