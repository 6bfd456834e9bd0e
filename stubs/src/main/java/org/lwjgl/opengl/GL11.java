// Stand-in for LWJGL 2 (the OpenGL binding), for building and testing VN Mod only; not part of the mod. It draws nothing.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1, GL_SCISSOR_TEST = 0x0C11, GL_LINEAR = 0x2601,
            GL_TEXTURE_MAG_FILTER = 0x2800, GL_TEXTURE_MIN_FILTER = 0x2801;

    public static void glColor4f(float r, float g, float b, float a) {
    }

    public static void glEnable(int cap) {
    }

    public static void glDisable(int cap) {
    }

    public static void glPushMatrix() {
    }

    public static void glPopMatrix() {
    }

    public static void glScalef(float x, float y, float z) {
    }

    public static void glTranslatef(float x, float y, float z) {
    }

    public static void glScissor(int x, int y, int w, int h) {
    }

    public static void glTexParameteri(int target, int name, int value) {
    }
}
