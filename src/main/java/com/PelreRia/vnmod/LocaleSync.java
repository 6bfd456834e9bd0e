package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.LanguageMessage;

/**
 * Tradução da VN segue o idioma que o DuelMod já usa - a gente pergunta pra
 * ele por reflexão, sem virar dependência dura: rodando na mão (sem o DuelMod
 * na pasta mods) a classe não acha nada, cai no fallback e roda em pt_BR.
 */
public final class LocaleSync {

	private LocaleSync() {}

	private static java.lang.reflect.Method codigoDuelMod;
	private static boolean procurou = false;

	/** O que foi mandado por último. Sem isso, atualizaria a cada 10 chamadas. */
	private static String enviado = null;
	private static int contador = 0;

	/** Idioma atual do jogador (igual ao que o DuelMod usa), ou "pt_BR" se não der. */
	public static String getLocale() {
		if (!procurou) {
			// The lookup runs only once, so a class that appears later is never found.
			procurou = true;
			try {
				Class<?> idioma = Class.forName("com.duelmod.i18n.Idioma");
				codigoDuelMod = idioma.getMethod("codigo");
			} catch (Throwable ignorado) {
				codigoDuelMod = null;
			}
		}
		if (codigoDuelMod == null) return "pt_BR";
		try {
			Object codigo = codigoDuelMod.invoke(null);
			return codigo != null ? codigo.toString() : "pt_BR";
		} catch (Throwable ignorado) {
			return "pt_BR";
		}
	}

	static void syncLocale() {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
		// With no player or world, the last sent value is forgotten, so the locale is sent again
		// after joining.
		if (mc.field_71439_g == null || mc.field_71441_e == null) {
			enviado = null; // entrou em outro servidor: manda o idioma de novo
			return;
		}
		// Only every 10th call reads the locale.
		if (++contador < 10) return; // só olha o idioma a cada 10 chamadas
		contador = 0;
		String locale = getLocale();
		// Nothing is sent unless the locale changed since the last message.
		if (locale.equals(enviado)) return;
		enviado = locale;
		VNMod.NETWORK.sendToServer(new LanguageMessage(locale));
	}
}
