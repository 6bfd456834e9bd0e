package com.duelmod.i18n;

/** Test double for the other mod that LocaleSync asks for the player's language. */
public class Idioma
{
    public static String codigo()
    {
        return "en_US";
    }
}
