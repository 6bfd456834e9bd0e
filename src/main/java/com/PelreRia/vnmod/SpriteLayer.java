package com.PelreRia.vnmod;

import java.util.ArrayList;
import java.util.List;

/**
 * An animated part (eyes, mouth or an extra layer): its frames, shown every "speed" ms.
 * "duration" -1 loops forever; "talk" null lets the mouth talk while the text types.
 */
public class SpriteLayer extends ImagePlacement
{
    public List<String> frames = new ArrayList<String>();
    public int speed = 120;
    public boolean blink;
    public Boolean talk;
    public int duration;
}
