package com.PelreRia.vnmod;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a dialog: who speaks, the line, the sprite parts and the choices.
 */
public class DialogFrame
{
    public String id = "";
    public String speaker = "";
    public String text = "";
    /** Milliseconds per character; 0 shows the whole line at once. */
    public int textSpeed = 30;
    /** Frame id to go to after this one; "__fim" ends the dialog, empty = the next frame. */
    public String depois;
    public ImagePlacement body = new ImagePlacement();
    public SpriteLayer eyes = new SpriteLayer();
    public SpriteLayer mouth = new SpriteLayer();
    public List<SpriteLayer> layers = new ArrayList<SpriteLayer>();
    public List<Choice> choices = new ArrayList<Choice>();
}
