package com.PelreRia.vnmod;

/**
 * A condition (op, permission, item, score, level, dialogo, quest, cnpc_disponivel); "not"
 * inverts it.
 */
public class Condition
{
    public String type;
    public String value;
    public boolean not;
}
