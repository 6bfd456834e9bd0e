// Stand-in for LWJGL 2 input, for building and testing VN Mod only; not part of the mod. Its state is what the host or a test sets.
package org.lwjgl.input;

public class Mouse {
    private static int x, y, wheel;

    /** Pointer position in display pixels (y from the bottom) and the wheel of the current event. */
    public static void set(int px, int py, int dwheel) {
        x = px;
        y = py;
        wheel = dwheel;
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static int getEventX() {
        return x;
    }

    public static int getEventDWheel() {
        return wheel;
    }
}
