// Stand-in for LWJGL 2 input, for building and testing VN Mod only; not part of the mod. No key is ever down.
package org.lwjgl.input;

public class Keyboard {
    public static final int KEY_ESCAPE = 1, KEY_RETURN = 28, KEY_SPACE = 57, KEY_F1 = 59, KEY_UP = 200, KEY_LEFT = 203,
            KEY_RIGHT = 205, KEY_DOWN = 208, KEY_BACK = 14, KEY_DELETE = 211, KEY_HOME = 199, KEY_END = 207,
            KEY_NUMPADENTER = 156;

    public static void enableRepeatEvents(boolean enable) {
    }

    public static boolean isKeyDown(int key) {
        return false;
    }
}
