// Stand-in for LWJGL 2 input, for building and testing VN Mod only; not part of the mod. No device is read.
package org.lwjgl.input;

/** The pointer rests at the corner and the wheel never turns. */
public class Mouse {
    public static int getX() {
        return 0;
    }

    public static int getY() {
        return 0;
    }

    public static int getEventX() {
        return 0;
    }

    public static int getEventDWheel() {
        return 0;
    }
}
