/*
 * Shows a two-column story-test menu built from a JSON outline: the constructor flattens sections,
 * groups and steps into StepGroup records with global step numbers, and the rest of the screen
 * works on one selected global step. Clicks, the arrow buttons and the wheel all go through
 * selectStep, which clamps the index and finds its group, and scrollToSelected, which keeps both
 * columns scrolled to it. updateButtons then recomputes which actions are enabled from that
 * selection. The run, warp and mark buttons and a confirmed reset send a PageActionMessage with an
 * action code and a step index to the server and close the screen; the other buttons only move the
 * selection or close it.
 */
package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.PageActionMessage;
import com.PelreRia.vnmod.server.StoryTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/**
 * Tela de teste da historia: duas listas. A esquerda mostra as secoes e grupos,
 * a direita mostra os passos do grupo selecionado. Cada passo pode ser rodado,
 * posicionado (warp) ou marcado como o atual. Os passos chegam como JSON no construtor.
 */
public class HistoryTestScreen extends GuiScreen {

    /**
     * One run of consecutive steps; labels and warps are parallel lists indexed by the step's
     * offset inside the group, and firstStep is the global number of its first step, so local
     * offset i is global step firstStep + i.
     */
    private static final class StepGroup {
        String section;
        String title;
        int firstStep;
        List<String> labels = new ArrayList<String>();
        List<Boolean> warps = new ArrayList<Boolean>();
    }

    /**
     * Groups in JSON order; their step ranges are contiguous and ascending, which the range scan
     * in selectStep and all the row counting depend on.
     */
    private final List<StepGroup> groups = new ArrayList<StepGroup>();
    /**
     * Step the server reports as current; it is only read here, for highlighting and the jump
     * button, and may lie outside 0..totalSteps-1, which selectStep clamps.
     */
    private final int currentStep;

    private int totalSteps;
    /**
     * Index into groups of the group holding selectedStep; only selectStep keeps the two in sync.
     */
    private int selectedGroup;
    // indice global do passo selecionado e rolagem na coluna da direita
    private int selectedStep;
    /**
     * First visible step offset within the selected group; restarted at 0 when the selected group
     * changes.
     */
    private int scrollRight;
    /**
     * First visible row of the left column, where section header rows count as well as group rows.
     */
    private int scrollLeft;
    // clique duplo no reset: primeiro clique arma a confirmacao
    private boolean confirmReset;

    /**
     * Kept as fields so updateButtons can toggle their enabled state and the reset label; the last
     * two bottom buttons never change and are not stored.
     */
    private GuiButton runButton, warpButton, markButton, prevButton, nextButton, resetButton;

    /**
     * ARGB colours with alpha in the top byte; panel, selection and hover fills are translucent
     * over the dark background.
     */
    private static final int COLOR_BACKGROUND = 0xE0101418;
    private static final int COLOR_PANEL = 0xC0182028;
    private static final int COLOR_SELECTED = 0x80406080;
    private static final int COLOR_HOVER = 0x40FFFFFF;
    private static final int COLOR_CURRENT = 0xFF66FF88;
    private static final int COLOR_SECTION = 0xFFFFCC44;
    private static final int COLOR_TEXT = 0xFFE0E0E0;
    private static final int COLOR_GREY = 0xFF8090A0;
    /**
     * Height in pixels of one list row, shared by both columns, the click mapping and the scroll
     * math.
     */
    private static final int LINE_HEIGHT = 11;

    public HistoryTestScreen(String storyJson, int currentStep) {
        this.currentStep = currentStep;
        try {
            // A missing key, wrong type or bad JSON throws into the catch, so the screen falls
            // back to the no-steps message.
            JsonObject root = new JsonParser().parse(storyJson).getAsJsonObject();
            // Running global step counter: with groups of 3 and 2 steps, the second group gets
            // firstStep 3 and the last step is #4.
            int index = 0;
            for (JsonElement sectionElement : root.getAsJsonArray("secoes")) {
                JsonObject section = sectionElement.getAsJsonObject();
                String sectionTitle = section.get("titulo").getAsString();
                for (JsonElement groupElement : section.getAsJsonArray("grupos")) {
                    JsonObject groupObject = groupElement.getAsJsonObject();
                    StepGroup group = new StepGroup();
                    group.section = sectionTitle;
                    group.title = groupObject.get("titulo").getAsString();
                    group.firstStep = index;
                    for (JsonElement stepElement : groupObject.getAsJsonArray("passos")) {
                        JsonObject step = stepElement.getAsJsonObject();
                        group.labels.add(step.get("r").getAsString());
                        group.warps.add(step.get("w").getAsBoolean());
                        index++;
                    }
                    groups.add(group);
                }
            }
            // totalSteps must be set before the selectStep call below, which clamps against it;
            // currentStep 10 with 8 steps selects step 7.
            totalSteps = index;
        } catch (Exception e) {
            totalSteps = 0;
        }
        // comeca selecionando o passo atual ja no meio da historia
        selectStep(Math.min(currentStep, Math.max(0, totalSteps - 1)));
    }

    /**
     * Clamps index into 0..totalSteps-1 (so -1 becomes 0) and scans the group ranges for the one
     * containing it. Any selection change also disarms a pending reset. With no steps nothing
     * changes and selectedGroup stays 0.
     */
    private void selectStep(int index) {
        if (totalSteps == 0)
            return;
        int clamped = Math.max(0, Math.min(totalSteps - 1, index));
        selectedStep = clamped;
        for (int i = 0; i < groups.size(); i++) {
            StepGroup group = groups.get(i);
            if (clamped >= group.firstStep && clamped < group.firstStep + group.labels.size()) {
                // Only a switch to another group sends the right column back to its top; moving
                // within a group keeps its scroll.
                if (i != selectedGroup)
                    scrollRight = 0;
                selectedGroup = i;
                break;
            }
        }
        confirmReset = false;
    }

    private int getListTop() { return 24; }

    /**
     * The list band ends 52 px above the bottom, leaving room for the hint line and the two button
     * rows at height - 46 and height - 24.
     */
    private int getListBottom() { return this.field_146295_m - 52; }

    private int getSectionX() { return 10; }

    /**
     * Left column is a third of the screen width but at most 150 px; the right column takes the
     * rest after an 8 px gap and a 10 px margin.
     */
    private int getSectionWidth() { return Math.min(150, this.field_146294_l / 3); }

    private int getDetailX() { return getSectionX() + getSectionWidth() + 8; }

    private int getDetailWidth() { return this.field_146294_l - getDetailX() - 10; }

    @Override
    public void func_73866_w_() {
        // Clearing first stops the buttons from doubling when this runs again, such as after a
        // resize.
        this.field_146292_n.clear();
        int row1 = this.field_146295_m - 46;
        int row2 = this.field_146295_m - 24;
        // Four equal buttons per row, at least 60 px wide; with width 320 each is 72 px, at x 10,
        // 84, 158 and 232 with 2 px gaps.
        int width = Math.max(60, (this.field_146294_l - 30) / 4);
        this.field_146292_n.add(this.runButton = new GuiButton(0, 10, row1, width, 20, "Rodar passo"));
        this.field_146292_n.add(this.warpButton = new GuiButton(1, 12 + width, row1, width, 20, "Ir ao lugar"));
        this.field_146292_n.add(this.markButton = new GuiButton(2, 14 + 2 * width, row1, width, 20, "Marcar como atual"));
        this.field_146292_n.add(this.resetButton = new GuiButton(3, 16 + 3 * width, row1, width, 20, "Reiniciar tudo"));

        this.field_146292_n.add(this.prevButton = new GuiButton(4, 10, row2, width, 20, "< Anterior"));
        this.field_146292_n.add(this.nextButton = new GuiButton(5, 12 + width, row2, width, 20, "Proximo >"));
        this.field_146292_n.add(new GuiButton(6, 14 + 2 * width, row2, width, 20, "Ir ao atual"));
        this.field_146292_n.add(new GuiButton(7, 16 + 3 * width, row2, width, 20, "Fechar"));

        // Runs after the buttons exist, since it writes to their fields.
        updateButtons();
    }

    /**
     * Prev and next are disabled at either end, and warp is enabled only when the selected step's
     * w flag was true.
     */
    private void updateButtons() {
        boolean hasStep = totalSteps > 0;
        this.runButton.field_146124_l = hasStep;
        this.markButton.field_146124_l = hasStep;
        this.prevButton.field_146124_l = hasStep && selectedStep > 0;
        this.nextButton.field_146124_l = hasStep && selectedStep < totalSteps - 1;
        StepGroup group = hasStep ? groups.get(selectedGroup) : null;
        // selectedStep - firstStep is the offset inside the group; selectStep keeps selectedStep
        // within this group's range.
        this.warpButton.field_146124_l = group != null && group.warps.get(selectedStep - group.firstStep);
        // The section-sign colour code turns the armed label red.
        this.resetButton.field_146126_j = confirmReset ? "\u00A7cConfirmar reinicio?" : "Reiniciar tudo";
    }

    /**
     * Sends the action code and global step index to the server over the mod's network channel;
     * the screen itself changes no story state.
     */
    private void sendStepAction(int mode, int step) {
        VNMod.NETWORK.sendToServer(new PageActionMessage(mode, step));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Ids match the order the buttons were added in the init method.
        switch (button.field_146127_k) {
        case 0: // rodar passo
            sendStepAction(StoryTest.ACAO_RODAR, selectedStep);
            // The return skips updateButtons because the screen is being closed.
            this.field_146297_k.func_147108_a(null);
            return;
        case 1: // ir ao lugar
            sendStepAction(StoryTest.ACAO_WARP, selectedStep);
            this.field_146297_k.func_147108_a(null);
            return;
        case 2: // marcar como atual
            sendStepAction(StoryTest.ACAO_DEFINIR, selectedStep);
            this.field_146297_k.func_147108_a(null);
            return;
        case 3: // reiniciar (com confirmacao)
            // The first press only arms and relabels the button; the reset goes out on a second
            // press only if no selection change came between, since selectStep clears the flag.
            if (!confirmReset) {
                confirmReset = true;
            } else {
                // The selection plays no part in a reset, so step 0 is sent.
                sendStepAction(StoryTest.ACAO_REINICIAR, 0);
                this.field_146297_k.func_147108_a(null);
                return;
            }
            break;
        case 4:
            // selectStep clamps anyway, though the disabled buttons already stop moves past either
            // end.
            selectStep(selectedStep - 1);
            scrollToSelected();
            break;
        case 5:
            selectStep(selectedStep + 1);
            scrollToSelected();
            break;
        case 6: // ir ao passo atual
            // Jumps back to the server's current step, clamped to the nearest existing step when
            // out of range.
            selectStep(currentStep);
            scrollToSelected();
            break;
        case 7:
            this.field_146297_k.func_147108_a(null);
            return;
        default:
            break;
        }
        updateButtons();
    }

    /**
     * Moves each scroll offset by the least amount that brings the selected group's row and the
     * selected step into view; with 14 visible rows and the step at offset 20, scrollRight becomes
     * 7.
     */
    private void scrollToSelected() {
        int visibleRows = (getListBottom() - getListTop() - 4) / LINE_HEIGHT;
        int row = getRowOfGroup(selectedGroup);
        if (row < scrollLeft)
            scrollLeft = row;
        if (row >= scrollLeft + visibleRows)
            scrollLeft = row - visibleRows + 1;
        int stepOffset = selectedStep - groups.get(selectedGroup).firstStep;
        if (stepOffset < scrollRight)
            scrollRight = stepOffset;
        if (stepOffset >= scrollRight + visibleRows)
            scrollRight = stepOffset - visibleRows + 1;
    }

    // linha (cabecalhos de secao contam) em que um grupo esta na lista da esquerda
    private int getRowOfGroup(int groupIndex) {
        // A new section adds a header row before its groups, and each earlier group adds one; the
        // first group lands on row 1 and a second group in the same section on row 2, matching the
        // drawing loop and the click handler.
        int row = 0;
        String lastSection = null;
        for (int i = 0; i <= groupIndex; i++) {
            if (!groups.get(i).section.equals(lastSection)) {
                lastSection = groups.get(i).section;
                row++;
            }
            if (i < groupIndex)
                row++;
        }
        return row;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Everything is redrawn each frame: background, header, lists and hint, with the buttons
        // last through super.
        func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, COLOR_BACKGROUND);
        String header = "Teste da Historia  \u00A77| passo atual: \u00A7a" + currentStep + "\u00A77 de " + totalSteps;
        this.func_73731_b(this.field_146289_q, header, 10, 8, COLOR_SECTION);

        // With no steps there is no group to show, so only the message and the buttons are drawn.
        if (totalSteps == 0) {
            this.func_73731_b(this.field_146289_q, "Sem passos (config/vnmod/teste_historia.json).", 10, 30, COLOR_TEXT);
            super.func_73863_a(mouseX, mouseY, partialTicks);
            return;
        }

        // With screen height 240 the list spans 24..188, giving (164 - 4) / 11 = 14 rows.
        int visibleRows = (getListBottom() - getListTop() - 4) / LINE_HEIGHT;

        // coluna esquerda: secoes e grupos
        func_73734_a(getSectionX(), getListTop(), getSectionX() + getSectionWidth(), getListBottom(), COLOR_PANEL);
        // Header and group rows are numbered as in getRowOfGroup; rows outside the window are
        // still counted but not drawn.
        int row = 0;
        String lastSection = null;
        for (int g = 0; g < groups.size(); g++) {
            StepGroup group = groups.get(g);
            if (!group.section.equals(lastSection)) {
                lastSection = group.section;
                int y = getListTop() + 2 + (row - scrollLeft) * LINE_HEIGHT;
                if (row >= scrollLeft && row < scrollLeft + visibleRows)
                    this.func_73731_b(this.field_146289_q, lastSection, getSectionX() + 3, y + 1, COLOR_SECTION);
                row++;
            }
            if (row >= scrollLeft && row < scrollLeft + visibleRows) {
                int y = getListTop() + 2 + (row - scrollLeft) * LINE_HEIGHT;
                // A group containing currentStep is marked with a green arrow.
                boolean active = currentStep >= group.firstStep
                        && currentStep < group.firstStep + group.labels.size();
                if (g == selectedGroup)
                    func_73734_a(getSectionX() + 1, y, getSectionX() + getSectionWidth() - 1, y + LINE_HEIGHT, COLOR_SELECTED);
                else if (isInside(mouseX, mouseY, getSectionX(), y, getSectionWidth(), LINE_HEIGHT))
                    func_73734_a(getSectionX() + 1, y, getSectionX() + getSectionWidth() - 1, y + LINE_HEIGHT, COLOR_HOVER);
                String line = (active ? "\u00A7a> " : "  ") + group.title + " \u00A78(" + group.labels.size() + ")";
                // Trimmed to the column width so long titles do not spill into the right column.
                this.func_73731_b(this.field_146289_q, this.field_146289_q.func_78269_a(line, getSectionWidth() - 6), getSectionX() + 8, y + 1, COLOR_TEXT);
            }
            row++;
        }

        // coluna direita: passos do grupo selecionado
        StepGroup group = groups.get(selectedGroup);
        func_73734_a(getDetailX(), getListTop(), getDetailX() + getDetailWidth(), getListBottom(), COLOR_PANEL);
        // Draws offsets from scrollRight up to the window size or the group's end, whichever comes
        // first.
        for (int row2 = scrollRight; row2 < group.labels.size() && row2 < scrollRight + visibleRows; row2++) {
            int globalStep = group.firstStep + row2;
            int y = getListTop() + 2 + (row2 - scrollRight) * LINE_HEIGHT;
            if (globalStep == selectedStep)
                func_73734_a(getDetailX() + 1, y, getDetailX() + getDetailWidth() - 1, y + LINE_HEIGHT, COLOR_SELECTED);
            else if (isInside(mouseX, mouseY, getDetailX(), y, getDetailWidth(), LINE_HEIGHT))
                func_73734_a(getDetailX() + 1, y, getDetailX() + getDetailWidth() - 1, y + LINE_HEIGHT, COLOR_HOVER);
            // Current step green, earlier steps grey, later ones plain text.
            int color = globalStep == currentStep ? COLOR_CURRENT : globalStep < currentStep ? COLOR_GREY : COLOR_TEXT;
            // Rows show the global number, so the first row of a group with firstStep 3 reads #3;
            // steps whose w flag is false get a dark grey note.
            String line = (globalStep == currentStep ? "> " : "  ") + "#" + globalStep + "  " + group.labels.get(row2)
                    + (group.warps.get(row2) ? "" : " \u00A78(sem warp)");
            this.func_73731_b(this.field_146289_q, this.field_146289_q.func_78269_a(line, getDetailWidth() - 6), getDetailX() + 3, y + 1, color);
        }

        this.func_73731_b(this.field_146289_q, "\u00A78Shift + clique direito com o item: roda o passo atual sem abrir o menu", 10, getListBottom() + 2, COLOR_GREY);

        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * Half-open bounds, so a pixel on a row's bottom edge belongs to the next row.
     */
    private static boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // super runs first so buttons still respond; the list logic below reacts only to left
        // clicks inside the list band.
        super.func_73864_a(mouseX, mouseY, button);
        if (totalSteps == 0 || button != 0 || mouseY < getListTop() || mouseY >= getListBottom())
            return;
        int visibleRows = (getListBottom() - getListTop() - 4) / LINE_HEIGHT;
        // Row under the cursor in window coordinates, using the same 2 px top padding as drawing.
        int row = (mouseY - getListTop() - 2) / LINE_HEIGHT;
        if (row < 0 || row >= visibleRows)
            return;
        if (isInside(mouseX, mouseY, getSectionX(), getListTop(), getSectionWidth(), getListBottom() - getListTop())) {
            // contar as linhas de secao ate o item clicado
            int targetRow = row + scrollLeft;
            // count follows the drawing's row numbering, so a click on a section header never
            // equals a group row and does nothing.
            int count = 0;
            String lastSection = null;
            for (int g = 0; g < groups.size(); g++) {
                if (!groups.get(g).section.equals(lastSection)) {
                    lastSection = groups.get(g).section;
                    count++;
                }
                if (count == targetRow) {
                    StepGroup group = groups.get(g);
                    boolean active = currentStep >= group.firstStep
                            && currentStep < group.firstStep + group.labels.size();
                    // Cleared here too because selectStep clears it only when the group changes.
                    scrollRight = 0;
                    // Picking a group selects the current step if it lies inside, otherwise the
                    // group's first step.
                    selectStep(active ? currentStep : group.firstStep);
                    scrollToSelected();
                    break;
                }
                count++;
            }
        } else if (isInside(mouseX, mouseY, getDetailX(), getListTop(), getDetailWidth(), getListBottom() - getListTop())) {
            StepGroup group = groups.get(selectedGroup);
            int index = row + scrollRight;
            // Clicks below the last step of a short group are ignored.
            if (index < group.labels.size())
                selectStep(group.firstStep + index);
        }
        updateButtons();
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int dWheel = Mouse.getEventDWheel();
        if (dWheel == 0 || totalSteps == 0)
            return;
        // Scales the raw window x into screen coordinates; only x decides which column scrolls.
        int mouseX = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        // A positive wheel value scrolls up; each notch moves three rows.
        int delta = dWheel > 0 ? -3 : 3;
        int visibleRows = (getListBottom() - getListTop() - 4) / LINE_HEIGHT;
        if (mouseX < getDetailX()) {
            // The last group's row plus one is the total row count, so the list can stop flush
            // with the bottom of the window.
            int maxScroll = Math.max(0, getRowOfGroup(groups.size() - 1) + 1 - visibleRows);
            scrollLeft = Math.max(0, Math.min(maxScroll, scrollLeft + delta));
        } else {
            // Same limit for the right column, based on the selected group's step count.
            int maxScroll = Math.max(0, groups.get(selectedGroup).labels.size() - visibleRows);
            scrollRight = Math.max(0, Math.min(maxScroll, scrollRight + delta));
        }
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
