package com.PelreRia.vnmod;

import java.util.ArrayList;
import java.util.List;

/**
 * One dialog file, as Gson reads it from config/vnmod/. The server-side lists (routes and the
 * three events) stay null until DialogLoader.validateScenario fills them.
 */
public class Scenario
{
    public List<DialogFrame> frames = new ArrayList<DialogFrame>();
    public List<Route> routes;
    public List<SoundAction> onOpen;
    public List<SoundAction> onEnd;
    public List<SoundAction> onEscape;
    public boolean canEscape = true;
    /** Id of the Custom NPC+ dialog this file plays instead; -1 = none. */
    public int cnpc = -1;
}
