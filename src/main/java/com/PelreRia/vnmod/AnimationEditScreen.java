/*
 * Edits one SpriteLayer in place: the frames list, speed, duration, blink and talk flags are
 * changed directly on the object handed in by the parent. func_73866_w_ builds the widgets from
 * the layer's current values. Clicks on a row's small buttons reorder or delete frames, and the
 * add button opens ImagePickerScreen, whose callback appends the picked path. Every keystroke
 * parses the two text fields back into the layer, and so does leaving through Escape or OK. The
 * live preview picks its frame from the time elapsed since animStart divided by the speed.
 */
package com.PelreRia.vnmod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Editor de ANIMACAO de uma parte (olhos/boca/extra): lista de frames imagem por
 * imagem (adicionar/remover/reordenar), preview animado ao vivo e os parametros
 * que valem pra parte toda: velocidade (ms/frame) e duracao (ms ou -1=loop).
 */
@SideOnly(Side.CLIENT)
public class AnimationEditScreen extends GuiScreen
{
    /**
     * Screen shown again on Escape or OK; its body texture is also the picker's starting folder
     * when there are no frames yet.
     */
    private final SceneEditorScreen parent;
    /**
     * The title maps 2 to "Mouth", 1 to "Eyes" and any other value to "Parte extra"; the value is
     * also forwarded to the image picker.
     */
    private final int part;
    /**
     * Mutated directly by every action here, so there is no separate save step.
     */
    private final SpriteLayer anim;

    private GuiTextField speedField;
    private GuiTextField durField;

    /**
     * Scroll offset of the frame list in pixels, kept between 0 and maxScroll; clampScroll
     * recomputes maxScroll.
     */
    private int scroll = 0, maxScroll = 0;
    /**
     * Each row takes rowH pixels, but only the first rowH - 6 are painted, which leaves a 6 px
     * gap; thumb is the square thumbnail size.
     */
    private final int margin = 14, listTop = 50, rowH = 46, thumb = 40;
    /**
     * listRight is width - 230, which leaves room for the preview column drawn at width - 200.
     */
    private int listLeft, listRight;

    private boolean playing = true;
    /**
     * While playing, the shown index is (now - animStart) / speed mod frame count; pausedIndex
     * keeps the last index computed so a pause freezes on that frame.
     */
    private long animStart = System.currentTimeMillis();
    private int pausedIndex = 0;
    private GuiButton blinkBtn;
    private GuiButton talkBtn;

    /**
     * Blink has two states; talk has three, with null shown as "Auto". The section-sign prefixes
     * are Minecraft colour codes.
     */
    private void updateButtonLabels()
    {
        blinkBtn.field_146126_j = "Pisca: " + (anim.blink ? "\u00a7aSim" : "\u00a77Nao");
        String talkLabel = anim.talk == null ? "\u00a77Auto"
            : (anim.talk ? "\u00a7aSim" : "\u00a7cNao");
        talkBtn.field_146126_j = "Fala: " + talkLabel;
    }

    public AnimationEditScreen(SceneEditorScreen parent, int part, SpriteLayer anim)
    {
        this.parent = parent;
        this.part = part;
        this.anim = anim;
    }

    /**
     * Clears the button list before adding buttons so that repeated calls do not stack duplicates;
     * the text fields are refilled from the layer.
     */
    @Override
    public void func_73866_w_()
    {
        listLeft = margin;
        listRight = field_146294_l - 230;

        // The fields sit at fixed x positions 229 and 444, to the right of the labels drawn at 154
        // and 284 in the render method.
        speedField = new GuiTextField(field_146289_q, 229, field_146295_m - 48, 46, 16);
        speedField.func_146203_f(6);
        speedField.func_146180_a("" + anim.speed);
        durField = new GuiTextField(field_146289_q, 444, field_146295_m - 48, 56, 16);
        durField.func_146203_f(8);
        durField.func_146180_a("" + anim.duration);

        field_146292_n.clear();
        field_146292_n.add(new GuiButton(1, margin, field_146295_m - 48, 130, 20, "+ Adicionar frame"));
        // The label follows the current playing flag, which survives a rebuild.
        field_146292_n.add(new GuiButton(2, margin, field_146295_m - 24, 80, 20, playing ? "Pause" : "Play"));
        field_146292_n.add(new GuiButton(0, field_146294_l - 130, field_146295_m - 24, 116, 20, "OK / Voltar"));
        // Kept in fields so updateButtonLabels can rewrite their text; y 224 and 262 fall just
        // below the preview box, which ends at listTop + 160 = 210.
        blinkBtn = new GuiButton(3, field_146294_l - 200, 224, 160, 20, "");
        talkBtn = new GuiButton(4, field_146294_l - 200, 262, 160, 20, "");
        field_146292_n.add(blinkBtn);
        field_146292_n.add(talkBtn);
        updateButtonLabels();
        // A rebuild can change the height, so maxScroll must be recomputed.
        clampScroll();
    }

    /**
     * The visible list height is height - 110. For example, height 240 gives 130, and 5 frames *
     * 46 = 230 gives a maxScroll of 100. This method only lowers scroll and never raises it.
     */
    private void clampScroll()
    {
        int viewH = (field_146295_m - 50) - 60;
        maxScroll = Math.max(0, anim.frames.size() * rowH - viewH);
        if (scroll > maxScroll) scroll = maxScroll;
    }

    /**
     * Empty or non-numeric text leaves the old value untouched. Speed is floored at 10, so "3"
     * becomes 10, and any negative duration is stored as -1, so "-50" becomes -1.
     */
    private void applyFieldValues()
    {
        try { int v = Integer.parseInt(speedField.func_146179_b().trim()); anim.speed = Math.max(10, v); } catch (Exception ignored) {}
        try { int v = Integer.parseInt(durField.func_146179_b().trim()); anim.duration = v < 0 ? -1 : v; } catch (Exception ignored) {}
    }

    /**
     * Only the sign of the wheel delta is used: each notch moves 23 px, which is half a row, and
     * the result is clamped to 0..maxScroll.
     */
    @Override
    public void func_146274_d() { super.func_146274_d(); int w = Mouse.getEventDWheel(); if (w != 0) { scroll -= Integer.signum(w) * 23; if (scroll < 0) scroll = 0; if (scroll > maxScroll) scroll = maxScroll; } }

    @Override
    protected void func_73864_a(int mx, int my, int b)
    {
        super.func_73864_a(mx, my, b);
        // Both fields see every click, with any mouse button, before the left-button check below.
        speedField.func_146192_a(mx, my, b);
        durField.func_146192_a(mx, my, b);
        if (b != 0) return;
        for (int i = 0; i < anim.frames.size(); i++)
        {
            // Same row position formula as the render loop, so the hit areas line up with the
            // drawn buttons.
            int ry = listTop + i * rowH - scroll;
            // Skips clicks outside the visible list band or outside this row's painted area.
            if (my < listTop || my > field_146295_m - 56 || my < ry || my > ry + rowH - 6) continue;
            // Returns after the first action because the list has just changed under the loop.
            if (isPointInRect(mx, my, listRight - 22, ry + 6)) { removeFrame(i); return; }
            if (isPointInRect(mx, my, listRight - 44, ry + 6)) { swapFrames(i, i + 1); return; }
            if (isPointInRect(mx, my, listRight - 66, ry + 6)) { swapFrames(i, i - 1); return; }
        }
    }

    /**
     * Inclusive bounds, so the square is 19 px on each side; used both for hit tests and for hover
     * highlighting.
     */
    private boolean isPointInRect(int x, int y, int bx, int by)
    {
        return x >= bx && x <= bx + 18 && y >= by && y <= by + 18;
    }

    private void swapFrames(int a, int b)
    {
        // Out-of-range indices are ignored, so "up" on the first row or "down" on the last does
        // nothing.
        if (a < 0 || b < 0 || a >= anim.frames.size() || b >= anim.frames.size()) return;
        String t = anim.frames.get(a); anim.frames.set(a, anim.frames.get(b)); anim.frames.set(b, t);
    }

    private void removeFrame(int i)
    {
        anim.frames.remove(i);
        // The list is now shorter, so scroll may exceed the new maximum.
        clampScroll();
    }

    @Override
    protected void func_73869_a(char ch, int code)
    {
        // Escape is taken over here to write the fields back into the layer before returning to
        // the parent screen.
        if (code == Keyboard.KEY_ESCAPE)
        {
            applyFieldValues();
            field_146297_k.func_147108_a(parent);
            return;
        }
        speedField.func_146201_a(ch, code);
        durField.func_146201_a(ch, code);
        // Applied on every key so the preview uses the latest speed at once.
        applyFieldValues();
    }

    @Override
    protected void func_146284_a(GuiButton btn)
    {
        // Button ids: 0 is OK, 1 adds a frame, 2 is play/pause, 3 toggles blink and 4 cycles talk.
        if (btn.field_146127_k == 0) { applyFieldValues(); field_146297_k.func_147108_a(parent); }
        if (btn.field_146127_k == 3)
        {
            anim.blink = !anim.blink;
            // Blink and talk exclude each other: turning blink on sets talk to an explicit FALSE,
            // not to Auto.
            if (anim.blink) anim.talk = Boolean.FALSE;
            updateButtonLabels();
        }
        if (btn.field_146127_k == 4)
        {
            // Cycles Auto (null) to Sim (TRUE) to Nao (FALSE) and back to Auto; reaching TRUE
            // clears blink.
            anim.talk = anim.talk == null ? Boolean.TRUE : (anim.talk ? Boolean.FALSE : null);
            if (Boolean.TRUE.equals(anim.talk)) anim.blink = false;
            updateButtonLabels();
        }
        if (btn.field_146127_k == 2)
        {
            playing = !playing;
            // Resetting the start time makes a resumed preview begin again at frame 0, not at the
            // paused frame.
            if (playing) animStart = System.currentTimeMillis();
            btn.field_146126_j = playing ? "Pause" : "Play";
        }
        if (btn.field_146127_k == 1)
        {
            // The fields are saved first because the picker replaces this screen. The picker
            // starts in the folder of the last frame, or of the parent's body texture when the
            // list is empty.
            applyFieldValues();
            field_146297_k.func_147108_a(new ImagePickerScreen(this, part, new ImagePickerScreen.Listener()
            {
                public void onPicked(String path)
                {
                    anim.frames.add(path);
                    clampScroll();
                }
            }).setCurrentDir(anim.frames.isEmpty() ? parent.getBodyTexture() : anim.frames.get(anim.frames.size() - 1)));
        }
    }

    private int currentFrameIndex()
    {
        int n = anim.frames.size();
        if (n == 0) return 0;
        // Clamped because frames may be removed while paused.
        if (!playing) return Math.min(pausedIndex, n - 1);
        // Speed is floored again because the layer may hold a value that was never validated here.
        // Example: speed 100, 4 frames and 1350 ms elapsed give 13 % 4 = frame 1.
        int speed = Math.max(10, anim.speed);
        pausedIndex = (int) ((System.currentTimeMillis() - animStart) / speed) % n;
        return pausedIndex;
    }

    @Override
    public void func_73863_a(int mx, int my, float ticks)
    {
        func_146276_q_();
        String partName = part == 2 ? "Mouth" : (part == 1 ? "Eyes" : "Parte extra");
        func_73731_b(field_146289_q, "\u00a7fAnimacao: \u00a7e" + partName + "  \u00a78(" + anim.frames.size() + " frames)", margin, 16, 0xFFFFFF);

        for (int i = 0; i < anim.frames.size(); i++)
        {
            int ry = listTop + i * rowH - scroll;
            // Rows wholly outside the band from listTop to height - 56 are skipped.
            if (ry + rowH < listTop || ry > field_146295_m - 56) continue;
            func_73734_a(listLeft, ry, listRight, ry + rowH - 6, 0xFF1A1A1A);
            func_73734_a(listLeft, ry, listLeft + thumb + 8, ry + rowH - 6, 0xFF101010);
            drawFrameImage(anim.frames.get(i), listLeft + 4, ry + 3, thumb, thumb);
            func_73731_b(field_146289_q, "\u00a77#" + (i + 1), listLeft + thumb + 12, ry + 6, 0xFFFFFF);
            func_73731_b(field_146289_q, ellipsize(anim.frames.get(i), 34), listLeft + thumb + 12, ry + 20, 0xFFCCCCCC);
            // Same offsets as the click test: up at -66, down at -44, delete at -22.
            drawButton(listRight - 66, ry + 6, "\u00a7a^", mx, my);
            drawButton(listRight - 44, ry + 6, "\u00a7av", mx, my);
            drawButton(listRight - 22, ry + 6, "\u00a7cX", mx, my);
        }
        if (anim.frames.isEmpty()) func_73731_b(field_146289_q, "\u00a78sem frames \u2014 use \"+ Adicionar frame\"", listLeft + 4, listTop + 6, 0xFFFFFF);

        int px = field_146294_l - 200, py = listTop, ps = 160;
        func_73734_a(px - 2, py - 2, px + ps + 2, py + ps + 2, 0xFF333333);
        func_73734_a(px, py, px + ps, py + ps, 0xFF0A0A0A);
        func_73731_b(field_146289_q, "\u00a77preview " + (playing ? "\u00a7a(rodando)" : "\u00a7e(pausado)"), px, py - 12, 0xFFFFFF);
        // Only the playing path of currentFrameIndex updates pausedIndex, which is what makes
        // pausing freeze on the frame last shown.
        if (!anim.frames.isEmpty()) drawFrameImage(anim.frames.get(currentFrameIndex()), px + 8, py + 8, ps - 16, ps - 16);

        func_73731_b(field_146289_q, "\u00a78frame 1 = aberto; pisca a cada 2-5s", px, 246, 0xFFFFFF);
        func_73731_b(field_146289_q, "\u00a78anima enquanto o texto aparece", px, 284, 0xFFFFFF);
        func_73731_b(field_146289_q, "\u00a78(Auto: so a boca principal)", px, 294, 0xFFFFFF);
        func_73731_b(field_146289_q, "\u00a77Vel (ms/frame):", 154, field_146295_m - 44, 0xFFFFFF);
        speedField.func_146194_f();
        func_73731_b(field_146289_q, "\u00a77Duracao (ms, -1=loop):", 284, field_146295_m - 44, 0xFFFFFF);
        durField.func_146194_f();

        // Called last so the buttons are drawn over the list and the preview.
        super.func_73863_a(mx, my, ticks);
    }

    private void drawButton(int bx, int by, String text, int mx, int my)
    {
        boolean hov = isPointInRect(mx, my, bx, by);
        func_73734_a(bx, by, bx + 18, by + 18, hov ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(field_146289_q, text, bx + 9, by + 5, 0xFFFFFF);
    }

    private String ellipsize(String s, int max)
    {
        // Keeps the tail, which holds the file name. With max 34, a longer path becomes "..." plus
        // its last 31 characters, 34 in total.
        return s.length() > max ? "..." + s.substring(s.length() - (max - 3)) : s;
    }

    private void drawFrameImage(String source, int x, int y, int w, int h)
    {
        try
        {
            // When binding fails, a grey "..." placeholder is drawn instead of the image.
            if (!UrlImageCache.bindImage(source))
            {
                field_146289_q.func_78276_b("...", x + w / 2 - 4, y + h / 2 - 4, 0xFFAAAAAA);
                return;
            }
            GL11.glColor4f(1, 1, 1, 1);
            Tessellator t = Tessellator.field_78398_a;
            t.func_78382_b();
            // One quad spans the whole texture (UV 0..1) and stretches it to w by h, going
            // bottom-left, bottom-right, top-right, top-left.
            t.func_78374_a(x, y + h, 0, 0, 1);
            t.func_78374_a(x + w, y + h, 0, 1, 1);
            t.func_78374_a(x + w, y, 0, 1, 0);
            t.func_78374_a(x, y, 0, 0, 0);
            t.func_78381_a();
        }
        catch (Exception e)
        {
            // Any exception while drawing shows a red "?" centred in the slot instead of breaking
            // the frame.
            field_146289_q.func_78276_b("?", x + w / 2, y + h / 2, 0xFFFF5555);
        }
    }

    @Override
    public boolean func_73868_f() { return false; }
}
