package com.PelreRia.vnmod.activation;

import com.PelreRia.vnmod.VNMod;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.client.event.GuiOpenEvent;

/**
 * Enquanto a ativacao nao esta validada, cancela a abertura de qualquer GUI do VN Mod.
 */
@SideOnly(Side.CLIENT)
public class ClientGuiBlocker {

	private static boolean avisado;

	/** Cai aqui quando o servidor pede uma assinatura. Manda um novo desafio para o servidor assinar. */
	static void sendChallenge() {
		// Once active, later requests are ignored. createChallenge would otherwise clear ativo and
		// lock the mod again.
		if (ActivationAuth.isActive()) {
			return;
		}
		// createChallenge stores the challenge before it is sent, so a later signature is checked
		// against exactly this one.
		VNMod.NETWORK.sendToServer(new ActivationMessages.ChallengeResponse(ActivationAuth.createChallenge()));
	}

	/** Cai aqui quando a assinatura chega. So libera o mod se ela bater com a chave publica embutida. */
	static void checkSignature(byte[] assinatura) {
		if (!ActivationAuth.verifyResponse(assinatura)) {
			System.err.println("[VNMod] assinatura de ativacao invalida");
		}
	}

	private static boolean isVnModGui(Object gui) {
		// Matching is by package prefix: any GUI class under com.PelreRia.vnmod. is blocked;
		// screens from other packages are not.
		return gui != null && gui.getClass().getName().startsWith("com.PelreRia.vnmod.");
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void aoAbrirTela(GuiOpenEvent event) {
		if (ActivationAuth.isActive()) {
			return;
		}
		if (!isVnModGui(event.gui)) {
			return;
		}
		event.setCanceled(true);

		// The warning shows once per connection. While field_71439_g is null nothing is sent and
		// avisado stays false, so a later blocked GUI tries again.
		if (!avisado && Minecraft.func_71410_x().field_71439_g != null) {
			avisado = true;
			Minecraft.func_71410_x().field_71439_g.func_145747_a(
				new ChatComponentText("\u00a7c[VN Mod] Este servidor nao esta autorizado a usar o VN Mod."));
		}
	}

	/** Desconectou = precisa assinar de novo, e o aviso pode voltar a aparecer. */
	@SubscribeEvent
	public void aoDesconectar(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
		ActivationAuth.reset();
		avisado = false;
	}
}
