package com.PelreRia.vnmod;

/**
 * An image placed on the scene: a texture path (or url: link), position and scale.
 */
public class ImagePlacement
{
    public String texture = "";
    public int x;
    public int y;
    public float scale = 1.0F;
}
