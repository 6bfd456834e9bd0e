/*
 * Mod entry point. During init it registers two items and opens a network channel with fourteen
 * message types (ids 0 to 13), each tied to the side that handles it. It also loads a key from the
 * config folder, registers event listeners on the FML and Forge buses, calls the hook on
 * CnpcDialogHook and finally lets the proxy register its own handlers. Server lifecycle events
 * then register the commands, set up folders, examples and scoreboard objectives, and clear server
 * state on stop.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.activation.ActivationMessages;
import com.PelreRia.vnmod.activation.ActivationReminder;
import com.PelreRia.vnmod.activation.ServerSigner;
import com.PelreRia.vnmod.command.DialogCommand;
import com.PelreRia.vnmod.command.ProgressoCommand;
import com.PelreRia.vnmod.command.ScoreboardCommandWrapper;
import com.PelreRia.vnmod.messages.ChoiceMessage;
import com.PelreRia.vnmod.messages.DialogHandler;
import com.PelreRia.vnmod.messages.DialogMessage;
import com.PelreRia.vnmod.messages.FileMessage;
import com.PelreRia.vnmod.messages.FinishMessage;
import com.PelreRia.vnmod.messages.FrameMessage;
import com.PelreRia.vnmod.messages.JsonSyncMessage;
import com.PelreRia.vnmod.messages.LanguageMessage;
import com.PelreRia.vnmod.messages.LinksMessage;
import com.PelreRia.vnmod.messages.PageActionMessage;
import com.PelreRia.vnmod.messages.ResultMessage;
import com.PelreRia.vnmod.messages.SessionMessage;
import com.PelreRia.vnmod.server.CnpcDialogHook;
import com.PelreRia.vnmod.server.DialogLoader;
import com.PelreRia.vnmod.server.ExampleDialogInstaller;
import com.PelreRia.vnmod.server.NpcPositions;
import com.PelreRia.vnmod.server.Progresso;
import com.PelreRia.vnmod.server.ScoreboardKeys;
import com.PelreRia.vnmod.server.ServerEvents;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;

import net.minecraft.item.Item;
import net.minecraftforge.common.MinecraftForge;

@Mod(modid = VNMod.MODID, name = "VN Mod", version = "1.0")
public class VNMod
{
    public static final String MODID = "vnmod";

    /**
     * FML fills this with ClientProxy on a client and CommonProxy on a dedicated server, whose
     * hooks do nothing.
     */
    @SidedProxy(clientSide = "com.PelreRia.vnmod.ClientProxy", serverSide = "com.PelreRia.vnmod.CommonProxy")
    public static CommonProxy proxy;

    public static Item vnEditorItem;
    /**
     * Null until init runs; senders such as RequestSender depend on it.
     */
    public static SimpleNetworkWrapper NETWORK;

    @Mod.EventHandler
    public void init(FMLInitializationEvent event)
    {
        vnEditorItem = new EditorItem();
        GameRegistry.registerItem(vnEditorItem, "vn_editor");
        GameRegistry.registerItem(new StoryBookItem(), "teste_historia");

        NETWORK = NetworkRegistry.INSTANCE.newSimpleChannel(MODID);
        // Each message type must get the same number on client and server; the side argument is
        // the side that receives it and runs its handler.
        NETWORK.registerMessage(DialogHandler.class, DialogMessage.class, 0, Side.CLIENT);
        NETWORK.registerMessage(FinishMessage.FinishHandler.class, FinishMessage.class, 1, Side.SERVER);
        NETWORK.registerMessage(SessionMessage.SessionHandler.class, SessionMessage.class, 2, Side.CLIENT);
        NETWORK.registerMessage(ChoiceMessage.ChoiceHandler.class, ChoiceMessage.class, 3, Side.SERVER);
        NETWORK.registerMessage(FrameMessage.FrameHandler.class, FrameMessage.class, 4, Side.CLIENT);
        NETWORK.registerMessage(FileMessage.FileHandler.class, FileMessage.class, 5, Side.SERVER);
        NETWORK.registerMessage(ResultMessage.ResultHandler.class, ResultMessage.class, 6, Side.CLIENT);
        NETWORK.registerMessage(LanguageMessage.LanguageHandler.class, LanguageMessage.class, 7, Side.SERVER);
        NETWORK.registerMessage(LinksMessage.LinksHandler.class, LinksMessage.class, 8, Side.CLIENT);

        // The key is loaded before the activation message types are registered.
        ServerSigner.loadKey(Loader.instance().getConfigDir());
        NETWORK.registerMessage(ActivationMessages.ChallengeRequest.ChallengeRequestHandler.class, ActivationMessages.ChallengeRequest.class, 9, Side.CLIENT);
        NETWORK.registerMessage(ActivationMessages.ChallengeResponse.ChallengeResponseHandler.class, ActivationMessages.ChallengeResponse.class, 10, Side.SERVER);
        NETWORK.registerMessage(ActivationMessages.SignatureMessage.SignatureHandler.class, ActivationMessages.SignatureMessage.class, 11, Side.CLIENT);
        FMLCommonHandler.instance().bus().register(new ActivationReminder());
        NETWORK.registerMessage(JsonSyncMessage.JsonSyncHandler.class, JsonSyncMessage.class, 12, Side.CLIENT);
        NETWORK.registerMessage(PageActionMessage.PageActionHandler.class, PageActionMessage.class, 13, Side.SERVER);
        FMLCommonHandler.instance().bus().register(new ServerEvents.PlayerEventHandler());
        FMLCommonHandler.instance().bus().register(new Progresso.LoginListener());
        MinecraftForge.EVENT_BUS.register(new ServerEvents.DeathEventHandler());
        MinecraftForge.EVENT_BUS.register(new NpcPositions());
        CnpcDialogHook.hookCustomNpc();
        // Runs last, after every common handler is in place.
        proxy.registerHandlers();
    }

    @Mod.EventHandler
    public void serverStart(FMLServerStartingEvent event)
    {
        event.registerServerCommand(new DialogCommand());
        event.registerServerCommand(new ProgressoCommand());
        // Installed with the running server instance during startup, next to the two commands.
        ScoreboardCommandWrapper.install(event.getServer());
    }

    @Mod.EventHandler
    public void serverStarted(FMLServerStartedEvent event)
    {
        DialogLoader.migrateOldFolder();
        ExampleDialogInstaller.install();
        ScoreboardKeys.createScoreboardObjectives();
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event)
    {
        // Drops the state kept for this server run so it does not carry into the next server
        // started in the same game.
        ServerEvents.clearServerState();
    }
}
