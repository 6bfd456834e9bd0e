package com.PelreRia.vnmod;

import java.util.List;

/**
 * When all its conditions pass, the dialog "open" is opened instead of this one.
 */
public class Route
{
    public List<Condition> conditions;
    public String open;
}
