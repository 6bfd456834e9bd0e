package com.PelreRia.vnmod.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Idioma anunciado por cada jogador logado. Nao grava nada em disco; sem anuncio, vale
 * {@link #PADRAO}.
 */
public final class PlayerLanguage {

    /** O PT-BR e a lingua primaria do mod. */
    public static final String PADRAO = "pt_BR";

    /** uuid -> codigo de idioma do cliente (so quem NAO e pt_BR ocupa entrada). */
    private static final Map<UUID, String> IDIOMAS = new HashMap<UUID, String>();

    private PlayerLanguage() {}

    /** Guarda o idioma anunciado pelo cliente (aceita so o formato do Minecraft, {@code xx_YY}). */
    public static void setLanguage(UUID player, String language) {
        String idioma = normalizeLanguage(language);
        // pt_BR removes the entry instead of storing it, so getLanguage falls back to PADRAO.
        if (PADRAO.equals(idioma)) IDIOMAS.remove(player); // padrao nao ocupa entrada
        else IDIOMAS.put(player, idioma);
    }

    /** Idioma do jogador; a lingua primaria (pt_BR) quando ele nada anunciou, e nunca null. */
    public static String getLanguage(EntityPlayer player) {
        if (player == null) return PADRAO;
        String idioma = IDIOMAS.get(player.func_110124_au());
        return idioma != null ? idioma : PADRAO;
    }

    /** True quando o jogador usa a lingua padrao. */
    public static boolean isPortuguese(EntityPlayer player) {
        return PADRAO.equals(getLanguage(player));
    }

    public static void clearLanguage(UUID player) {
        IDIOMAS.remove(player);
    }

    /** Esvazia tudo. */
    public static void clearAll() {
        IDIOMAS.clear();
    }

    /** Normaliza o anuncio: so vale o formato do Minecraft ({@code xx_YY}, ex. "en_US"); o resto cai no padrao. */
    static String normalizeLanguage(String language) {
        if (language == null) return PADRAO;
        String idioma = language.trim();
        // "en_us" and "EN_US" fail the pattern and become pt_BR, which also erases a language set
        // earlier. "en_US " passes after the trim.
        if (!idioma.matches("[a-z]{2}_[A-Z]{2}")) return PADRAO;
        return idioma;
    }
}
