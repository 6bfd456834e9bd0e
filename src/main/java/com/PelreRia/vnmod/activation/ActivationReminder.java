package com.PelreRia.vnmod.activation;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Depois que o jogador entra, pede ao cliente um desafio para assinar. As perguntas saem em
 * {@code 5, 40, 100, 200} ticks apos a entrada; depois da ultima, ou se o jogador nao for mais
 * encontrado, ele sai da lista.
 */
public class ActivationReminder {

	/**
	 * Ascending tick counts. The last entry also decides removal: a player joining at tick 0 gets
	 * requests at 5, 40, 100 and 200, then leaves the map at 200.
	 */
	private static final int[] EM_TICKS = { 5, 40, 100, 200 };

	/** Jogador -> ticks desde a entrada. Tocado so pela thread do servidor. */
	private final Map<UUID, Integer> esperando = new HashMap<UUID, Integer>();

	@SubscribeEvent
	public void aoEntrar(PlayerEvent.PlayerLoggedInEvent event) {
		// Only tracked when this server holds a private key, because responses without one are
		// never answered.
		if (event.player instanceof EntityPlayerMP && ServerSigner.hasKey()) {
			esperando.put(event.player.func_110124_au(), 0);
		}
	}

	@SubscribeEvent
	public void aoSair(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.player != null) {
			esperando.remove(event.player.func_110124_au());
		}
	}

	@SubscribeEvent
	public void tick(TickEvent.ServerTickEvent event) {
		// Counting only in the END phase makes each server tick add exactly one.
		if (event.phase != TickEvent.Phase.END || esperando.isEmpty()) {
			return;
		}
		for (Iterator<Map.Entry<UUID, Integer>> it = esperando.entrySet().iterator(); it.hasNext();) {
			Map.Entry<UUID, Integer> entrada = it.next();
			int t = entrada.getValue() + 1;
			// setValue changes the entry in place, which is not a structural change, so iteration
			// stays valid.
			entrada.setValue(t);

			boolean acabou = t >= EM_TICKS[EM_TICKS.length - 1];
			for (int em : EM_TICKS) {
				if (em != t) {
					continue;
				}
				EntityPlayerMP player = findPlayer(entrada.getKey());
				if (player == null) {
					// Player no longer found: drop the entry this tick instead of waiting for the
					// last count.
					acabou = true;
					continue;
				}
				VNMod.NETWORK.sendTo(new ActivationMessages.ChallengeRequest(), player);
			}
			if (acabou) {
				// Removing through the iterator avoids ConcurrentModificationException.
				it.remove();
			}
		}
	}

	private static EntityPlayerMP findPlayer(UUID uuid) {
		for (Object player : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
			if (player instanceof EntityPlayerMP && uuid.equals(((EntityPlayerMP) player).func_110124_au())) {
				return (EntityPlayerMP) player;
			}
		}
		return null;
	}
}
