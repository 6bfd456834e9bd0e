package com.PelreRia.vnmod;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice of a frame: its text, the actions it runs and the conditions that show it.
 */
public class Choice
{
    public String text = "";
    public List<SoundAction> actions = new ArrayList<SoundAction>();
    public List<Condition> conditions = new ArrayList<Condition>();
}
