/*
 * Keeps an editable string with a cursor index and a focus flag; keyTyped and mouseClicked change
 * them only while focused, and draw paints them. Both mouseClicked and draw turn the text into
 * rows through lines(), which wraps at the width given by setPosition. setText cuts the text to
 * maxLength, while insert refuses anything that would pass it.
 */
package com.PelreRia.vnmod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;

import org.lwjgl.input.Keyboard;

/**
 * Editor de texto da caixa de dialogo do editor de cena. Multilinha: Enter quebra a linha e o
 * texto quebra na largura. De uma linha: Enter e engolido quando {@code swallowEnter}, senao fica
 * para a tela.
 */
@SideOnly(Side.CLIENT)
public class TextBox
{
    private final FontRenderer font;
    private final boolean multiline;
    private final boolean swallowEnter;
    private final int color;
    public int lineHeight;
    private int x, y, width;
    /**
     * Changing it later does not shorten text already held.
     */
    private int maxLength = 100;
    private String placeholder = "";
    private String text = "";
    /**
     * Index into text, from 0 to text.length(), where typing goes.
     */
    private int cursor;
    private boolean focused;

    public TextBox(FontRenderer font, boolean multiline, boolean swallowEnter, int color)
    {
        this.font = font;
        this.multiline = multiline;
        this.swallowEnter = swallowEnter;
        this.color = color;
        this.lineHeight = font.field_78288_b + 1;
    }

    public void setPosition(int x, int y, int width)
    {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public void setMaxLength(int max)
    {
        maxLength = max;
    }

    public void setPlaceholder(String placeholder)
    {
        this.placeholder = placeholder == null ? "" : placeholder;
    }

    public void setText(String value)
    {
        text = value == null ? "" : value;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
        cursor = text.length();
    }

    public String getText()
    {
        return text;
    }

    public void setFocused(boolean focused)
    {
        this.focused = focused;
    }

    public boolean isFocused()
    {
        return focused;
    }

    /** Linhas como aparecem na caixa: inicio de cada uma no texto. */
    private List<int[]> lines()
    {
        List<int[]> out = new ArrayList<int[]>();
        int start = 0;
        while (true)
        {
            int nl = multiline ? text.indexOf('\n', start) : -1;
            int end = nl < 0 ? text.length() : nl;
            int from = start;
            // Spans are [start, end) in text, newline excluded: if ten characters fit, a
            // 25-character segment gives [0,10], [10,20], [20,25]. Math.max(1, …) keeps the loop
            // moving when not even one character fits, as with width 0.
            while (multiline && font.func_78256_a(text.substring(from, end)) > width)
            {
                int fit = Math.max(1, font.func_78269_a(text.substring(from, end), width).length());
                out.add(new int[] {from, from + fit});
                from += fit;
            }
            // The rest is always added, so the list is never empty ([0,0] for empty text), and
            // text ending in a newline gets an empty last row.
            out.add(new int[] {from, end});
            if (nl < 0) return out;
            start = nl + 1;
        }
    }

    /** Poe o cursor onde o clique caiu, se o editor estiver focado. */
    public void mouseClicked(int mx, int my)
    {
        if (!focused) return;
        List<int[]> ls = lines();
        // With lineHeight 10, a click 25 px below y picks row 2; clicks above or below the box are
        // clamped to the first or last row.
        int row = Math.max(0, Math.min(ls.size() - 1, (my - y) / Math.max(1, lineHeight)));
        int[] line = ls.get(row);
        String part = text.substring(line[0], line[1]);
        // The cursor lands after as many characters of the row as fit left of the click.
        cursor = line[0] + font.func_78269_a(part, Math.max(0, mx - x)).length();
    }

    private void insert(String s)
    {
        // An insert that would pass maxLength is dropped whole, not cut.
        if (text.length() + s.length() > maxLength) return;
        text = text.substring(0, cursor) + s + text.substring(cursor);
        cursor += s.length();
    }

    /** @return true quando a tecla foi usada aqui */
    public boolean keyTyped(char c, int key)
    {
        if (!focused) return false;
        switch (key)
        {
            case Keyboard.KEY_BACK:
                if (cursor > 0)
                {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                }
                return true;
            case Keyboard.KEY_DELETE:
                if (cursor < text.length()) text = text.substring(0, cursor) + text.substring(cursor + 1);
                return true;
            case Keyboard.KEY_LEFT:
                cursor = Math.max(0, cursor - 1);
                return true;
            case Keyboard.KEY_RIGHT:
                cursor = Math.min(text.length(), cursor + 1);
                return true;
            case Keyboard.KEY_HOME:
                cursor = 0;
                return true;
            case Keyboard.KEY_END:
                cursor = text.length();
                return true;
            case Keyboard.KEY_RETURN:
            case Keyboard.KEY_NUMPADENTER:
                if (multiline) insert("\n");
                // A single-line box hands Enter back to the screen unless swallowEnter is set.
                return multiline || swallowEnter;
            default:
                // Control characters and DEL are refused and returned as unused, so keys like Esc
                // reach the screen.
                if (c >= ' ' && c != 127)
                {
                    insert(String.valueOf(c));
                    return true;
                }
                return false;
        }
    }

    public void draw()
    {
        if (text.isEmpty() && !focused)
        {
            font.func_78276_b(placeholder, x, y, 0xFF777777);
            return;
        }
        int row = 0;
        for (int[] line : lines())
        {
            // Only the drawn copy turns '&' into the section sign, so colour codes show while the
            // stored text keeps '&'.
            font.func_78276_b(text.substring(line[0], line[1]).replace('&', '\u00a7'), x, y + row * lineHeight, color);
            if (focused && cursor >= line[0] && cursor <= line[1])
            {
                int cx = x + font.func_78256_a(text.substring(line[0], cursor));
                Gui.func_73734_a(cx, y + row * lineHeight - 1, cx + 1, y + row * lineHeight + font.field_78288_b, 0xFFFFFFFF);
            }
            row++;
        }
    }
}
