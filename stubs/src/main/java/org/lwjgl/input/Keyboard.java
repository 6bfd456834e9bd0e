// Stand-in for LWJGL 2 input, for building and testing VN Mod only; not part of the mod. No key is ever down.
package org.lwjgl.input;

public class Keyboard {
    public static final int KEY_ESCAPE = 1, KEY_RETURN = 28;

    public static void enableRepeatEvents(boolean enable) {
    }

    public static boolean isKeyDown(int key) {
        return false;
    }
}
