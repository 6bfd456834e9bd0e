// Stand-in for Minecraft 1.7.10 (client), for building and testing VN Mod only; not part of the mod. It draws nothing.
package net.minecraft.client.gui;

/**
 * A one-line text field: text, cursor, focus and a maximum length (32 by default). Typing inserts
 * at the cursor; Backspace, Delete, Left, Right, Home and End work as in the game.
 */
public class GuiTextField extends Gui {
    public int field_146209_f;
    public int field_146210_g;
    private final int width, height;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private boolean focused;

    public GuiTextField(FontRenderer font, int x, int y, int width, int height) {
        field_146209_f = x;
        field_146210_g = y;
        this.width = width;
        this.height = height;
    }

    public String func_146179_b() {
        return text;
    }

    public void func_146180_a(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = text.length();
    }

    public void func_146203_f(int max) {
        maxLength = max;
        if (text.length() > max) func_146180_a(text);
    }

    public void func_146195_b(boolean focus) {
        focused = focus;
    }

    public boolean func_146206_l() {
        return focused;
    }

    /** textboxKeyTyped: false when not focused */
    public boolean func_146201_a(char c, int key) {
        if (!focused) return false;
        switch (key) {
            case 14: // backspace
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                }
                return true;
            case 211: // delete
                if (cursor < text.length()) text = text.substring(0, cursor) + text.substring(cursor + 1);
                return true;
            case 203:
                cursor = Math.max(0, cursor - 1);
                return true;
            case 205:
                cursor = Math.min(text.length(), cursor + 1);
                return true;
            case 199:
                cursor = 0;
                return true;
            case 207:
                cursor = text.length();
                return true;
            default:
                if (c >= ' ' && c != 127 && c != '\u00a7' && text.length() < maxLength) {
                    text = text.substring(0, cursor) + c + text.substring(cursor);
                    cursor++;
                    return true;
                }
                return false;
        }
    }

    /** mouseClicked: focus follows a click inside */
    public void func_146192_a(int x, int y, int button) {
        focused = x >= field_146209_f && x < field_146209_f + width && y >= field_146210_g && y < field_146210_g + height;
    }

    /** updateCursorCounter */
    public void func_146178_a() {
    }

    /** setTextColor */
    public void func_146193_g(int color) {
    }

    /** drawTextBox */
    public void func_146194_f() {
    }
}
