// Stand-in for Minecraft 1.7.10 (client), for building and testing VN Mod only; not part of the mod. It draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import org.lwjgl.input.Keyboard;

import java.util.ArrayList;
import java.util.List;

public class GuiScreen extends Gui {
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    /** buttonList (public in the stand-in, so the host and tests can find a button) */
    public List field_146292_n = new ArrayList();
    public FontRenderer field_146289_q;

    /** setWorldAndResolution: the screen's size, then initGui */
    public void func_146280_a(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        field_146292_n.clear();
        func_73866_w_();
    }

    /** initGui */
    public void func_73866_w_() {
    }

    /** drawScreen */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    /** mouseClicked: a left click on an enabled, visible button calls actionPerformed */
    protected void func_73864_a(int x, int y, int button) {
        if (button != 0) return;
        for (Object o : new ArrayList(field_146292_n)) {
            GuiButton b = (GuiButton) o;
            if (b.func_146116_c(field_146297_k, x, y)) {
                func_146284_a(b);
                return;
            }
        }
    }

    /** mouseMovedOrUp */
    protected void func_146286_b(int x, int y, int state) {
    }

    /** mouseClickMove */
    protected void func_146273_a(int x, int y, int button, long time) {
    }

    /** keyTyped: Esc closes the screen */
    protected void func_73869_a(char c, int key) {
        if (key == 1) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** actionPerformed */
    protected void func_146284_a(GuiButton button) {
    }

    /** handleMouseInput: the host sets the mouse state; subclasses read the wheel. */
    public void func_146274_d() {
    }

    /** updateScreen */
    public void func_73876_c() {
    }

    /** onGuiClosed */
    public void func_146281_b() {
    }

    /** doesGuiPauseGame */
    public boolean func_73868_f() {
        return true;
    }

    /** drawDefaultBackground */
    public void func_146276_q_() {
    }

    /** isShiftKeyDown */
    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(42) || Keyboard.isKeyDown(54);
    }
}
