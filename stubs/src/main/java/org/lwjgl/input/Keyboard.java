// Stand-in for LWJGL 2 input, for building and testing VN Mod only; not part of the mod. Its state is what the host or a test sets.
package org.lwjgl.input;

import java.util.HashSet;
import java.util.Set;

public class Keyboard {
    public static final int KEY_ESCAPE = 1, KEY_RETURN = 28;
    private static final Set<Integer> DOWN = new HashSet<Integer>();

    public static void enableRepeatEvents(boolean enable) {
    }

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }
}
