/*
 * Plays a dialog scene read from JSON into a Scenario: each frame draws a body sprite, extra
 * layers, eyes and mouth in a 1920x1080 space scaled to the window, then types its text into a box
 * one visible character at a time. The constructor parses the JSON and, if the scene names image
 * URLs, holds a loading message for up to 2 s while UrlImageCache fetches them. Clicks and keys
 * first finish the typing, then either pick a choice or advance to the frame named by `depois`. A
 * pick is sent to the server as a ChoiceMessage, and the screen waits for gotoFrame or for 5 s.
 * func_146281_b sends a FinishMessage unless closeFromServer ran first. When `editar` is set, a
 * button loads that scene file through RequestSender and opens a SceneEditorScreen at the current
 * frame.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.ChoiceMessage;
import com.PelreRia.vnmod.messages.FileMessage;
import com.PelreRia.vnmod.messages.FinishMessage;
import com.PelreRia.vnmod.messages.ResultMessage;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ChatComponentText;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public class DialogScreen extends GuiScreen {

	/**
	 * Sent with every ChoiceMessage and FinishMessage so the server can match them to its session.
	 */
	private final int sessionId;
	/**
	 * Set only by closeFromServer, so func_146281_b skips the FinishMessage for a close the server
	 * asked for.
	 */
	private boolean closedByServer = false;
	/**
	 * Becomes true only when advanceFrame steps past the last frame; a close with Escape reports
	 * false.
	 */
	private boolean finished = false;
	/**
	 * Null when the JSON is null, fails to parse or has no frames; every path that reads frames
	 * checks this first.
	 */
	private Scenario data;
	private int currentFrame = 0;
	private long frameStart;
	/**
	 * Wrap cache: textLines is valid only while textLinesFrame and textLinesWidth match the
	 * current frame and width. A value of -1 forces a new layout.
	 */
	private List<String> textLines = Collections.emptyList();
	private int textLinesWidth = -1;
	private int textLinesFrame = -1;
	/**
	 * Sum of visible characters over textLines, with color codes left out. The typing is complete
	 * when getVisibleChars reaches it.
	 */
	private int textTotalChars;
	private boolean textSkipped = false;
	private final java.util.Random random = new java.util.Random();
	private long nextBlinkAt;
	/**
	 * -1 means no blink has started yet, so blink layers stay on frame 0 until nextBlinkAt first
	 * passes.
	 */
	private long blinkStart = -1L;
	private int choiceScroll = 0;
	/**
	 * While true, further choices and frame advances are ignored until gotoFrame clears it or
	 * drawChoices gives up after 5 s.
	 */
	private boolean waitingServer = false;
	private long waitingSince;

	/**
	 * Design resolution for sprite coordinates; getScale fits it into the window without
	 * stretching.
	 */
	private static final int BASE_W = 1920;
	private static final int BASE_H = 1080;

	private static final int CHOICE_H = 18;
	private static final int CHOICE_GAP = 4;
	/**
	 * Caps the choice list: choices past the ninth are never counted, shown or reachable, which
	 * also matches the number keys 1 to 9.
	 */
	private static final int MAX_CHOICES = 9;

	/** "Pasta/Arquivo" pra abrir no editor, ou "" pra nao mostrar o botao */
	private final String editar;
	/**
	 * True while the editor file request is pending, which hides the edit button so a second click
	 * cannot send another request.
	 */
	private boolean abrindoEditor = false;

	/** Quantos ms a gente aceita segurar o loading por causa de imagem presa na rede */
	private static final long CARREGAR_MS = 2000L;
	/** URLs das imagens da cena */
	private List<String> links = Collections.emptyList();
	/** 0 = nao espera ninguem. Senao, ate quando o loading pode esperar */
	private long carregandoAte = 0L;

	/**
	 * No edit route, so the edit button never appears.
	 */
	public DialogScreen(int sessionId, String frameJson) {
		this(sessionId, frameJson, "");
	}

	public DialogScreen(int sessionId, String frameJson, String editar) {
		this.sessionId = sessionId;
		this.editar = editar == null ? "" : editar;
		try {
			this.data = frameJson == null ? null
					: new com.google.gson.Gson().fromJson(frameJson, Scenario.class);
		} catch (Exception e) {
			e.printStackTrace();
			this.data = null;
		}
		// A scene with no frames is treated the same as unreadable JSON.
		if (data != null && (data.frames == null || data.frames.isEmpty())) data = null;
		long agora = System.currentTimeMillis();
		// The first blink comes 1.5 to 4 s after opening (1500 plus 0 to 2499 ms).
		nextBlinkAt = agora + 1500 + random.nextInt(2500);
		if (data != null) {
			links = UrlImageCache.extractUrls(frameJson);
			// The loading hold is armed only when the scene actually names URLs.
			if (!links.isEmpty()) carregandoAte = agora + CARREGAR_MS;
		}
		resetFrameState();
	}

	/** True enquanto ainda tem imagem descarregando e o tempo maximo de espera nao estourou */
	private boolean isLoading() {
		if (carregandoAte == 0) return false;
		// Keeps loading only while both the deadline is ahead and some image is not ready.
		if (System.currentTimeMillis() < carregandoAte && !UrlImageCache.areReady(links)) return true;
		// Once cleared, the hold never comes back for this screen, even if images are still
		// missing.
		carregandoAte = 0; // ou todas prontas, ou a rede travou - desiste da espera
		return false;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void closeFromServer() {
		closedByServer = true;
		field_146297_k.func_147108_a(null);
	}

	public void gotoFrame(int index) {
		// Out-of-range indexes are ignored and leave waitingServer set, so choices stay blocked
		// until the 5 s timeout in drawChoices.
		if (data == null || index < 0 || index >= data.frames.size()) return;
		currentFrame = index;
		waitingServer = false;
		resetFrameState();
	}

	public void func_146281_b() {
		// Reports whether the player reached the end (finished) unless the server already closed
		// the session.
		if (!closedByServer) VNMod.NETWORK.sendToServer(new FinishMessage(sessionId, finished));
	}

	public boolean func_73868_f() {
		return false;
	}

	@Override
	public void func_73866_w_() {
		super.func_73866_w_();
		// The window size changes how many rows fit, so the scroll offset is clamped again.
		setChoiceScroll(choiceScroll);
	}

	private void resetFrameState() {
		frameStart = System.currentTimeMillis();
		choiceScroll = 0;
		textSkipped = false;
		// -1 forces a new layout even when the index did not change, for example gotoFrame to the
		// same frame.
		textLinesFrame = -1;
	}

	private DialogFrame getCurrentFrameData() {
		return data == null || currentFrame >= data.frames.size() ? null : data.frames.get(currentFrame);
	}

	private float getScale() {
		// Example: a 854x480 window gives min(0.4448, 0.4444) = 0.4444, so height decides and the
		// sides get bars.
		return Math.min((float) field_146294_l / BASE_W, (float) field_146295_m / BASE_H);
	}

	@Override
	protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
		super.func_73864_a(mouseX, mouseY, mouseButton);
		// Only button 0 counts, and every click is dropped while images are loading.
		if (mouseButton != 0 || isLoading()) return;
		// Same rectangle that drawEditButton paints in the top-right corner.
		if (hasEditor() && mouseX >= field_146294_l - EDIT_W - 6 && mouseX < field_146294_l - 6
				&& mouseY >= 6 && mouseY < 6 + EDIT_H) {
			openEditor();
			return;
		}
		// The first click only reveals the rest of the text; the next one acts on it.
		if (!isTextComplete()) {
			textSkipped = true;
			return;
		}
		if (hasChoices()) {
			// getChoiceAt returns a choice index, -1 for nothing, -2 for the up arrow or -3 for
			// the down arrow.
			int option = getChoiceAt(mouseX, mouseY);
			if (option >= 0) sendChoice(option);
			else if (option == -2) setChoiceScroll(choiceScroll - 1);
			else if (option == -3) setChoiceScroll(choiceScroll + 1);
			return;
		}
		advanceFrame();
	}

	protected void func_73869_a(char typedChar, int keyCode) {
		if (keyCode == Keyboard.KEY_ESCAPE) {
			// Escape works even while loading, but a scene with canEscape false ignores it.
			if (data == null || data.canEscape) field_146297_k.func_147108_a(null);
			return;
		}
		if (isLoading()) return;
		boolean advanceKey = keyCode == Keyboard.KEY_SPACE || keyCode == Keyboard.KEY_RETURN;
		if (!isTextComplete()) {
			if (advanceKey) textSkipped = true;
			return;
		}
		if (hasChoices()) {
			// '1' maps to choice 0 in the full list, not to the first visible row, which matches
			// the numbers on the labels.
			if (typedChar >= '1' && typedChar <= '9') sendChoice(typedChar - '1');
			else if (keyCode == Keyboard.KEY_UP) setChoiceScroll(choiceScroll - 1);
			else if (keyCode == Keyboard.KEY_DOWN) setChoiceScroll(choiceScroll + 1);
			return;
		}
		if (advanceKey) advanceFrame();
	}

	@Override
	public void func_146274_d() {
		super.func_146274_d();
		int wheel = Mouse.getEventDWheel();
		// A positive wheel value scrolls toward earlier choices.
		if (wheel != 0 && hasChoices() && isTextComplete()) setChoiceScroll(choiceScroll - Integer.signum(wheel));
	}

	private void advanceFrame() {
		if (data == null) {
			// With no scene, any advance just calls func_147108_a with null.
			field_146297_k.func_147108_a(null);
			return;
		}
		if (waitingServer) return;
		currentFrame = findNextFrame();
		resetFrameState();
		// Running past the last frame counts as reaching the end.
		if (currentFrame >= data.frames.size()) {
			finished = true;
			field_146297_k.func_147108_a(null);
		}
	}

	private int findNextFrame() {
		DialogFrame frame = getCurrentFrameData();
		// A missing or empty `depois` falls through to the next frame in list order.
		if (frame == null || frame.depois == null || frame.depois.isEmpty()) return currentFrame + 1;
		// "__fim" jumps straight past the end, which ends the dialog as finished.
		if (frame.depois.equals("__fim")) return data.frames.size();
		// The first frame with a matching id wins. An id that matches nothing falls back to the
		// next frame.
		for (int i = 0; i < data.frames.size(); i++)
			if (frame.depois.equals(data.frames.get(i).id)) return i;
		return currentFrame + 1;
	}

	private void sendChoice(int option) {
		if (waitingServer) return;
		List<Choice> opcoes = getChoices();
		// Rejects number keys beyond the list, for example '5' with three choices.
		if (option < 0 || option >= opcoes.size()) return;
		waitingServer = true;
		// Starts the 5 s timeout checked at the end of drawChoices.
		waitingSince = System.currentTimeMillis();
		VNMod.NETWORK.sendToServer(new ChoiceMessage(sessionId, currentFrame, option));
	}

	/**
	 * Quebra o texto em linhas que cabem na caixa - decidido em pixel de verdade,
	 * entao letra grande nosso nao estoura pra fora. So roda de novo se o frame
	 * mudou ou o tamanho da janela mudou.
	 */
	private void layoutText(DialogFrame frame) {
		// Text starts at x 40 and the box ends at width - 20, so this leaves 40 px on each side.
		int maxWidth = field_146294_l - 80;
		if (textLinesFrame == currentFrame && textLinesWidth == maxWidth) return;
		textLinesFrame = currentFrame;
		textLinesWidth = maxWidth;
		// The '&' codes become section signs before wrapping, so the font measures and carries
		// colors across wrapped lines.
		textLines = field_146289_q.func_78271_c(formatText(frame.text), maxWidth);
		textTotalChars = 0;
		for (String ln : textLines) textTotalChars += visibleLength(ln);
	}

	/** Tamanho do texto contando so o que aparece, sem pegar o codigo de cor (§x) */
	private static int visibleLength(String s) {
		int len = 0;
		for (int i = 0; i < s.length(); i++) {
			// A section sign and the char after it form one color code and count as zero. For
			// example, "§aHi" gives 2, while a lone trailing sign counts as one.
			if (s.charAt(i) == 0xA7 && i + 1 < s.length()) { i++; continue; }
			len++;
		}
		return len;
	}

	/** Pega os proximos "max" caracteres do texto, sem zoar as cores no meio */
	private static String truncateVisible(String s, int max) {
		int count = 0;
		int i = 0;
		// Stops as soon as max visible chars are taken, so a code right after them is left out.
		// For example, truncateVisible("§aHello", 2) gives "§aHe".
		while (i < s.length() && count < max) {
			if (s.charAt(i) == 0xA7 && i + 1 < s.length()) { i += 2; continue; }
			count++;
			i++;
		}
		return s.substring(0, i);
	}

	private int getVisibleChars() {
		DialogFrame frame = getCurrentFrameData();
		if (frame == null) return 0;
		// Skipped text or a non-positive speed shows everything at once.
		if (textSkipped || frame.textSpeed <= 0) return Integer.MAX_VALUE;
		// textSpeed is milliseconds per character: at 30 ms, 450 ms after frameStart 15 characters
		// are shown.
		return (int) ((System.currentTimeMillis() - frameStart) / frame.textSpeed);
	}

	private boolean isTextComplete() {
		DialogFrame frame = getCurrentFrameData();
		if (frame == null) return true;
		// The layout must run first because textTotalChars comes from it, and input handlers can
		// call this before any render.
		layoutText(frame);
		return getVisibleChars() >= textTotalChars;
	}

	private List<Choice> getChoices() {
		DialogFrame frame = getCurrentFrameData();
		return frame == null || frame.choices == null ? Collections.emptyList() : frame.choices;
	}

	private boolean hasChoices() {
		return !getChoices().isEmpty();
	}

	private int getVisibleChoiceCount() {
		return Math.min(MAX_CHOICES, getChoices().size());
	}

	private int getChoiceX() {
		return 20;
	}

	private int getChoiceWidth() {
		// 30% of the width, clamped to 160..260 px: a 427 px wide window gives 128, raised to 160.
		return Math.max(160, Math.min(260, field_146294_l * 30 / 100));
	}

	private int getChoiceBottom() {
		// Choices end 8 px above the text box, which starts at height - 120.
		return field_146295_m - 128;
	}

	private int getMaxVisibleChoices() {
		int available = getChoiceBottom() - 16 - 24;
		// Rows are 22 px. For example, height 240 gives bottom 112, 72 px available, 3 rows. At
		// least 2 rows are allowed even on tiny windows.
		return Math.max(2, Math.min(MAX_CHOICES, available / (CHOICE_H + CHOICE_GAP)));
	}

	private boolean canScrollChoices() {
		return getVisibleChoiceCount() > getMaxVisibleChoices();
	}

	private int getShownChoiceCount() {
		return Math.min(getVisibleChoiceCount(), getMaxVisibleChoices());
	}

	private void setChoiceScroll(int value) {
		int max = Math.max(0, getVisibleChoiceCount() - getShownChoiceCount());
		// Clamps to 0..(choices - shown rows). For example, 9 choices with 3 shown allow offsets 0
		// to 6.
		choiceScroll = value < 0 ? 0 : value > max ? max : value;
	}

	private int getChoiceY(int visibleIndex) {
		int scrollSpace = canScrollChoices() ? 14 : 0;
		// Rows stack upward from the bottom, so the last shown row ends exactly at bottom minus
		// the 14 px kept for the down arrow.
		return getChoiceBottom() - scrollSpace - (getShownChoiceCount() - visibleIndex) * (CHOICE_H + CHOICE_GAP)
				+ CHOICE_GAP;
	}

	private int getScrollUpY() {
		// The up arrow is 12 px tall and sits 2 px above the first row.
		return getChoiceY(0) - 12 - 2;
	}

	private int getScrollDownY() {
		return getChoiceY(getShownChoiceCount() - 1) + CHOICE_H + 2;
	}

	private int getChoiceAt(int mouseX, int mouseY) {
		// Clamps first because the window or choice list may have changed since the offset was
		// set.
		setChoiceScroll(choiceScroll);
		int x = getChoiceX();
		int w = getChoiceWidth();
		if (mouseX < x || mouseX > x + w) return -1;
		if (canScrollChoices()) {
			if (mouseY >= getScrollUpY() && mouseY < getScrollUpY() + 12) return -2;
			if (mouseY >= getScrollDownY() && mouseY < getScrollDownY() + 12) return -3;
		}
		for (int visibleIndex = 0; visibleIndex < getShownChoiceCount(); visibleIndex++) {
			int y = getChoiceY(visibleIndex);
			// Returns the index in the full list, shifted by the scroll offset.
			if (mouseY >= y && mouseY < y + CHOICE_H) return choiceScroll + visibleIndex;
		}
		return -1;
	}

	private void drawScrollButton(int x, int y, int width, String label, boolean active, boolean hovered) {
		// Hover highlight only shows when the arrow can still scroll.
		func_73734_a(x, y, x + width, y + 12, hovered && active ? 0xE02C4A5A : 0xAA000000);
		// Shows the visible range, for example "▲ 4-6/9" with offset 3, 3 rows and 9 choices.
		func_73732_a(field_146289_q,
				(active ? "\u00A7f" : "\u00A78") + label + " \u00A77" + (choiceScroll + 1) + "-"
						+ (choiceScroll + getShownChoiceCount()) + "/" + getVisibleChoiceCount(),
				x + width / 2, y + 2, 0xFFFFFF);
	}

	private void drawChoices(int mouseX, int mouseY) {
		setChoiceScroll(choiceScroll);
		List<Choice> choices = getChoices();
		int width = getChoiceWidth();
		int x = getChoiceX();
		// No hover highlight while a choice is waiting on the server.
		int hovered = waitingServer ? -1 : getChoiceAt(mouseX, mouseY);
		for (int visibleIndex = 0; visibleIndex < getShownChoiceCount(); visibleIndex++) {
			int choiceIndex = choiceScroll + visibleIndex;
			if (choiceIndex >= choices.size()) break;
			int y = getChoiceY(visibleIndex);
			boolean over = choiceIndex == hovered;
			func_73734_a(x, y, x + width, y + CHOICE_H, waitingServer ? 0xAA202020 : over ? 0xE02C4A5A : 0xCC000000);
			int border = over ? 0xFFFFE066 : 0x66FFFFFF;
			func_73734_a(x, y, x + 2, y + CHOICE_H, border);
			func_73734_a(x, y + CHOICE_H - 1, x + width, y + CHOICE_H, border);
			String label = "\u00A77" + (choiceIndex + 1) + ". \u00A7f" + formatText(choices.get(choiceIndex).text);
			int color = waitingServer ? 0x888888 : 0xFFFFFF;
			int maxTextWidth = width - 12;
			int labelWidth = field_146289_q.func_78256_a(label);
			if (labelWidth <= maxTextWidth) {
				field_146289_q.func_78261_a(label, x + 7, y + 5, color);
			} else {
				// Long labels shrink to at most 80%. For example, 148 px space with a 200 px label
				// gives 0.74, raised to 0.80. That is still 160 px, so the label is trimmed to 185
				// unscaled px.
				float textScale = Math.max(0.80F, (float) maxTextWidth / labelWidth);
				if (labelWidth * textScale > maxTextWidth)
					label = field_146289_q.func_78269_a(label, (int) (maxTextWidth / textScale));
				GL11.glPushMatrix();
				// Shifts the shrunk text down by (1 - scale) * 4 to keep it roughly centered in
				// the 18 px row.
				GL11.glTranslatef(x + 7, y + 5 + (1F - textScale) * 4F, 0F);
				GL11.glScalef(textScale, textScale, 1F);
				field_146289_q.func_78261_a(label, 0, 0, color);
				GL11.glPopMatrix();
			}
		}
		if (canScrollChoices()) {
			drawScrollButton(x, getScrollUpY(), width, "\u25B2", choiceScroll > 0, hovered == -2);
			drawScrollButton(x, getScrollDownY(), width, "\u25BC",
					choiceScroll < getVisibleChoiceCount() - getShownChoiceCount(), hovered == -3);
		}
		// After 5 s with no answer, choices are enabled again.
		if (waitingServer && System.currentTimeMillis() - waitingSince > 5000) waitingServer = false;
	}

	@Override
	public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
		func_146276_q_();
		if (data == null) {
			func_73732_a(field_146289_q, "\u00A7cNao foi possivel abrir este dialogo.", field_146294_l / 2,
					field_146295_m / 2, 0xFFFFFF);
			return;
		}
		DialogFrame frame = getCurrentFrameData();
		if (frame == null) return;
		if (isLoading()) {
			func_73732_a(field_146289_q, "\u00A77Carregando imagens...", field_146294_l / 2,
					field_146295_m / 2, 0xFFFFFF);
			// frameStart keeps moving while loading, so typing and animations start from zero when
			// the images are ready.
			frameStart = System.currentTimeMillis();
			return;
		}
		layoutText(frame);
		updateBlink();
		drawScene(frame);
		// Choices appear only after the text has finished typing.
		if (hasChoices() && isTextComplete()) drawChoices(mouseX, mouseY);
		if (hasEditor()) drawEditButton(mouseX, mouseY);
		super.func_73863_a(mouseX, mouseY, partialTicks);
	}

	private void updateBlink() {
		long now = System.currentTimeMillis();
		if (now >= nextBlinkAt) {
			blinkStart = now;
			// Later blinks come every 2 to 5 s.
			nextBlinkAt = now + 2000 + random.nextInt(3000);
		}
	}

	private int getLayerFrame(SpriteLayer layer, boolean isMouth) {
		// Layers with one frame or a non-positive speed stay still.
		if (layer == null || layer.frames == null || layer.frames.size() <= 1 || layer.speed <= 0) return 0;
		long now = System.currentTimeMillis();
		int total = layer.frames.size();
		if (layer.blink) {
			if (blinkStart < 0) return 0;
			long step = (now - blinkStart) / layer.speed;
			// A blink plays frames 1 to total-1 once, then rests on 0. For example, with 3 frames
			// at speed 50: 0-49 ms gives 1, 50-99 ms gives 2, then 0.
			return step < total - 1 ? (int) step + 1 : 0;
		}
		// An explicit `talk` wins. Otherwise only the mouth talks, and only if its duration is not
		// -1.
		boolean talking = layer.talk != null ? layer.talk : isMouth && layer.duration != -1;
		if (talking) {
			// The mouth closes as soon as the text is complete.
			if (isTextComplete()) return 0;
			return (int) (((now - frameStart) / layer.speed) % total);
		}
		long elapsed = now - frameStart;
		// A duration of -1 loops forever. Any other value plays that many ms after frameStart,
		// then holds frame 0.
		if (layer.duration != -1 && elapsed >= layer.duration) return 0;
		return (int) ((elapsed / layer.speed) % total);
	}

	private void drawScene(DialogFrame frame) {
		float scale = getScale();
		GL11.glPushMatrix();
		// Centers the scaled 1920x1080 area, leaving bars on the longer side.
		GL11.glTranslatef((field_146294_l - BASE_W * scale) / 2F, (field_146295_m - BASE_H * scale) / 2F, 0F);
		GL11.glScalef(scale, scale, 1F);
		// Painter's order: body, extra layers, eyes, then mouth on top.
		drawTexture(frame.body.texture, frame.body.x, frame.body.y, frame.body.scale);
		if (frame.layers != null)
			for (SpriteLayer layer : frame.layers) drawLayer(layer, getLayerFrame(layer, false));
		drawLayer(frame.eyes, getLayerFrame(frame.eyes, false));
		drawLayer(frame.mouth, getLayerFrame(frame.mouth, true));
		GL11.glPopMatrix();
		// Drawn after the pop, so the text box uses unscaled screen pixels.
		drawTextBox(frame);
	}

	private void drawLayer(SpriteLayer layer, int frameIndex) {
		if (layer == null || layer.frames == null || layer.frames.isEmpty()) return;
		// The modulo keeps the index in range for any frame number.
		drawTexture(layer.frames.get(frameIndex % layer.frames.size()), layer.x, layer.y, layer.scale);
	}

	private void drawTextBox(DialogFrame frame) {
		func_73734_a(20, field_146295_m - 120, field_146294_l - 20, field_146295_m - 20, 0xCC000000);
		field_146289_q.func_78276_b("\u00A7l" + formatText(frame.speaker), 40, field_146295_m - 100, 0xFFFFFF);
		// texto ja quebrado no layoutText() - aqui so vai materializando aos poucos
		int remaining = getVisibleChars();
		int y = field_146295_m - 80;
		for (String ln : textLines) {
			if (remaining <= 0) break;
			int len = visibleLength(ln);
			// Only the line where the budget runs out is cut; earlier lines are drawn whole.
			field_146289_q.func_78276_b(len <= remaining ? ln : truncateVisible(ln, remaining), 40, y, 0xFFFFFF);
			remaining -= len;
			y += field_146289_q.field_78288_b;
		}
		// The advance arrow blinks, 400 ms on and 400 ms off, only when there is nothing to
		// choose.
		if (isTextComplete() && !hasChoices() && System.currentTimeMillis() / 400 % 2 == 0)
			field_146289_q.func_78276_b("\u00A77\u25BC", field_146294_l - 34, field_146295_m - 32, 0xFFFFFF);
	}

	/**
	 * O json escreve a cor com '&' (ex.: "&a" = verde), mas a fonte de Minecraft
	 * so entende o char de secao '§', que ninguem sabe digitar pelo teclado.
	 * Faz a troca aqui, na hora de desenhar - o json guarda sempre com '&'.
	 */
	private static String formatText(String s) {
		// Every '&' is replaced, so a literal ampersand cannot appear in shown text.
		return s == null ? "" : s.replace('&', '§');
	}

	private void drawTexture(String texture, float x, float y, float scale) {
		GL11.glPushMatrix();
		GL11.glTranslatef(x, y, 0F);
		GL11.glScalef(scale, scale, 1F);
		drawTextureQuad(texture);
		GL11.glPopMatrix();
	}

	private void drawTextureQuad(String texture) {
		if (texture == null) return;
		texture = texture.trim();
		if (texture.isEmpty()) return;
		try {
			// Nothing is drawn when the cache cannot bind the image.
			if (!UrlImageCache.bindImage(texture)) return;
			// Only textures under "vn/dm/" get linear filtering.
			if (texture.startsWith("vn/dm/")) {
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			}
			GL11.glColor4f(1F, 1F, 1F, 1F);
			Tessellator tessellator = Tessellator.field_78398_a;
			tessellator.func_78382_b();
			// Quads are 512 units wide in scene space before drawTexture's scale. An aspect ratio
			// of 1.5 gives a 768 tall quad.
			float renderHeight = 512F * UrlImageCache.getAspectRatio(texture);
			tessellator.func_78374_a(0D, renderHeight, 0D, 0D, 1D);
			tessellator.func_78374_a(512D, renderHeight, 0D, 1D, 1D);
			tessellator.func_78374_a(512D, 0D, 0D, 1D, 0D);
			tessellator.func_78374_a(0D, 0D, 0D, 0D, 0D);
			tessellator.func_78381_a();
		} catch (Exception e) {
			// A failing draw is logged and the rest of the scene still renders.
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------
	// Botao "editar" + atalho pro editor de cena.
	// So aparece se o servidor mandou a rota da cena (`editar` != "").
	// ---------------------------------------------------------------------

	private static final int EDIT_W = 56;
	private static final int EDIT_H = 14;
	private static final int ARROW_H = 12;

	private boolean hasEditor() {
		// Also hidden while a load is pending and when the scene failed to parse.
		return !editar.isEmpty() && data != null && !abrindoEditor;
	}

	private void drawEditButton(int mouseX, int mouseY) {
		// The rectangle here matches the hit test in func_73864_a.
		int bx = field_146294_l - EDIT_W - 6;
		int by = 6;
		boolean hover = mouseX >= bx && mouseX < bx + EDIT_W && mouseY >= by && mouseY < by + EDIT_H;
		func_73734_a(bx, by, bx + EDIT_W, by + EDIT_H, hover ? 0xE02C4A5A : 0xAA000000);
		func_73734_a(bx, by, bx + EDIT_W, by + 1, 0xFF6FA8C8);
		String label = "\u270E Editar";
		func_73731_b(field_146289_q, label, bx + (EDIT_W - field_146289_q.func_78256_a(label)) / 2,
				by + (EDIT_H - field_146289_q.field_78288_b) / 2 + 1, hover ? 0xFFFFFF : 0xCCCCCC);
	}

	private void openEditor() {
		abrindoEditor = true;
		// The frame is captured at click time so the editor opens where the player was.
		final int frameAtual = currentFrame;
		int barra = editar.lastIndexOf('/');
		// "cenas/intro" splits into pasta "cenas" and arquivo "intro". Without a slash, pasta is
		// "".
		final String pasta = barra < 0 ? "" : editar.substring(0, barra);
		final String arquivo = barra < 0 ? editar : editar.substring(barra + 1);
		RequestSender.send(FileMessage.OP_LOAD, editar, "", false, null, new RequestSender.Callback() {
			@Override
			public void onResult(int status, String error, String body) {
				// Cleared on every result, so the button comes back after a failure.
				abrindoEditor = false;
				if (field_146297_k.field_71462_r != DialogScreen.this) return; // o cara ja fechou o dialogo
				Scenario cena = null;
				try {
					if (status == ResultMessage.OK && body != null)
						cena = new com.google.gson.Gson().fromJson(body, Scenario.class);
				} catch (Exception e) { error = e.toString(); }
				// A failed request ends up here with the server's error text, and a body that does
				// not parse with the parse error.
				if (cena == null || cena.frames == null) {
					field_146297_k.field_71439_g.func_145747_a(new ChatComponentText("\u00A7c[VN] Nao deu para abrir o editor: " + error));
					return;
				}
				// Only reached with a parsed scene that has a frames list.
				SceneEditorScreen editor = new SceneEditorScreen(pasta, arquivo, cena);
				editor.setCurrentFrame(frameAtual);
				field_146297_k.func_147108_a(editor);
			}
		});
	}
}
