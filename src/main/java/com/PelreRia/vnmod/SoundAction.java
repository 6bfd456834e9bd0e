package com.PelreRia.vnmod;

import java.util.List;

/**
 * An action of a choice or event: command, message, sound, open, goto, next, close or
 * cnpc_opcao. "se" holds the conditions that must pass for it to run.
 */
public class SoundAction
{
    public String type;
    public String value;
    /** "server" or "player", for commands. */
    public String as;
    public List<Condition> se;
    public float volume = 1.0F;
    public float pitch = 1.0F;
}
