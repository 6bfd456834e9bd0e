/*
 * FML event handlers tie server events to dialog state. At each server tick end they drain
 * TaskQueue, on logout they drop a player's dialog, upload and language data, and on a dimension
 * change or a player's death they cancel that player's dialog. clearServerState wipes the static
 * state of the listed server classes.
 */
package com.PelreRia.vnmod.server;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public final class ServerEvents {

    public static final class PlayerEventHandler {

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Tasks run only in the END phase, so queued work executes once per tick, after that
            // tick's own processing.
            if (event.phase == TickEvent.Phase.END) {
                TaskQueue.drainQueue();
            }
        }

        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // All three stores are cleared with the same player key, so nothing held for that
            // player outlives the logout.
            DialogManager.forgetPlayer(event.player.func_110124_au());
            DialogEditor.forgetUpload(event.player.func_110124_au());
            PlayerLanguage.clearLanguage(event.player.func_110124_au());
        }

        @SubscribeEvent
        public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (event.player instanceof EntityPlayerMP) {
                DialogManager.cancelDialog((EntityPlayerMP) event.player);
            }
        }
    }

    public static final class DeathEventHandler {

        @SubscribeEvent
        public void onDeath(LivingDeathEvent event) {
            // Only player deaths cancel a dialog; other dying entities are ignored.
            if (event.entityLiving instanceof EntityPlayerMP) {
                DialogManager.cancelDialog((EntityPlayerMP) event.entityLiving);
            }
        }
    }

    /**
     * Each listed class is reset in turn, so none of the sessions, caches or queued tasks they
     * hold survive this call.
     */
    public static void clearServerState() {
        DialogManager.clearAll();
        DialogLoader.clearCache();
        PlayerLanguage.clearAll();
        NpcPositions.clearCache();
        CnpcDialogIndex.resetAll();
        CnpcDialogHook.clearPendingDialogs();
        TaskQueue.clearQueue();
        DialogEditor.reset();
        Progresso.clearCache();
    }
}
