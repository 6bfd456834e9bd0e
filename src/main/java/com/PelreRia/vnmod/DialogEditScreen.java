/*
 * Edits a scenario in one of two modes: the choices of one frame, or the scenario's three event
 * action lists plus its escape flag and CNPC id. In frame mode each choice has a button text, an
 * ordered list of actions and a list of conditions. The left column lists the entries and the
 * right panel edits the rows of the selected entry in the active tab. Edits go straight into the
 * scenario's own lists, and typed text reaches the model through saveFields. That call must come
 * before any rebuildFields, which throws the fields away and refills them from the model; drawing
 * and clicks share coordinate helpers, and validation reruns on every draw.
 */
package com.PelreRia.vnmod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

@SideOnly(Side.CLIENT)
public class DialogEditScreen extends GuiScreen {

    /**
     * Parallel to TYPE_LABEL: index i names the same action type in both arrays. indexOf falls
     * back to index 0, so an unknown type is shown and cycled as command.
     */
    private static final String[] TYPES = { "command", "message", "sound", "open", "goto", "next", "close",
        "cnpc_opcao" };
    private static final String[] TYPE_LABEL = { "Comando", "Mensagem", "Som", "Abrir dialogo", "Ir p/ frame",
        "Proximo", "Fechar", "Opcao CNPC" };

    // tipos de condicao que decidem quem enxerga cada opcao
    private static final String[] COND_TYPES = { "op", "permission", "item", "score", "level", "dialogo", "quest",
        "cnpc_disponivel" };
    /**
     * Parallel to COND_TYPES by index, as TYPE_LABEL is to TYPES.
     */
    private static final String[] COND_LABEL = { "E OP", "Permissao", "Tem item", "Placar", "Nivel XP",
        "Leu dialogo", "Quest CNPC", "Dialogo livre" };

    /**
     * Caps the entries in frame mode. addEntry and the + Opcao hit test both stop here, matching
     * the 1-9 keys named in the list heading.
     */
    private static final int MAX_CHOICES = 9;
    /**
     * Cap on actions or conditions per entry; addRow refuses past it and the add button is hidden.
     */
    private static final int MAX_ROWS = 64;

    /**
     * Screen shown again by goBack.
     */
    private final GuiScreen parent;
    private final Scenario scene;
    private final DialogFrame frame;
    /**
     * Position of frame in scene.frames, -1 in events mode. frameIndexOf and framesSummary use it
     * to read the unsaved id field instead of the stored id.
     */
    private final int frameIndex;

    // modo eventos: edita onOpen/onEnd/onEscape via a mesma UI (cada evento vira uma
    // pseudo-opcao na lista, sem texto). Assim nada do botao/condicao aparece nele.
    private final boolean events;
    // a lista de opcoes (frase + acoes + condicoes), ou em modo eventos: onOpen/onEnd/onEscape
    private final List<Choice> entries;
    /**
     * Indexed by entry position, which the events constructor fixes as onOpen, onEnd, onEscape.
     */
    private static final String[] EVENT_LABEL = { "Ao abrir", "Ao terminar", "Ao fechar (ESC)" };
    /**
     * Index into entries. rebuildFields pulls it back to the last entry, giving -1 when entries is
     * empty, and selectedEntry then returns null.
     */
    private int selected = 0;
    /**
     * False shows the actions tab, true the conditions tab. Only frame mode can switch it, since
     * tab clicks are ignored in events mode.
     */
    private boolean condTab = false;

    private GuiTextField idField;
    private GuiTextField choiceText;              // texto da opcao selecionada (vazio em eventos)
    /**
     * One field per row of the active tab, in the same order as the model list, so index i names
     * the same row in both. Their y is set on each draw from the scroll offset.
     */
    private final List<GuiTextField> valueFields = new ArrayList<GuiTextField>();
    private GuiButton escButton;
    private GuiTextField cnpcField;               // id (CNPC) dos eventos; so modo eventos

    private int leftW;
    private int rightX;
    private int rowH = 22;
    private int listTop = 44;
    private int rowsTop;                          // topo da area rolavel de linhas
    private int rowsBottom;                       // base da area rolavel de linhas
    /**
     * Pixels the row area is shifted up; clampScroll keeps it within 0 and its maximum.
     */
    private int scroll = 0;

    // edicao de um frame
    public DialogEditScreen(GuiScreen parent, Scenario scene, int frameIndex) {
        this.parent = parent;
        this.scene = scene;
        this.frameIndex = frameIndex;
        this.frame = scene.frames.get(frameIndex);
        this.events = false;
        // Missing lists are created on the frame itself, so rows added here land in the scenario.
        // frame.choices is then used directly as entries, not copied.
        if (frame.choices == null) frame.choices = new ArrayList<Choice>();
        if (frame.id == null) frame.id = "";
        // Null action and condition lists become empty ones, so rowCount and the draw loop can
        // call size() without null checks.
        for (Choice c : frame.choices) {
            if (c.actions == null) c.actions = new ArrayList<SoundAction>();
            if (c.conditions == null) c.conditions = new ArrayList<Condition>();
        }
        this.entries = frame.choices;
    }

    /**
     * The only way into events mode, since that constructor is private.
     */
    public static DialogEditScreen create(GuiScreen parent, Scenario scene) {
        return new DialogEditScreen(parent, scene);
    }

    // edicao dos eventos do cenario: a "opcao" e o evento, e so ele
    private DialogEditScreen(GuiScreen parent, Scenario scene) {
        this.parent = parent;
        this.scene = scene;
        this.frame = null;
        this.frameIndex = -1;
        this.events = true;
        // Event lists are created on the scenario when null, before being wrapped, so the wrappers
        // share them.
        if (scene.onOpen == null) scene.onOpen = new ArrayList<SoundAction>();
        if (scene.onEnd == null) scene.onEnd = new ArrayList<SoundAction>();
        if (scene.onEscape == null) scene.onEscape = new ArrayList<SoundAction>();
        // Three wrapper choices, one per event list, each holding the scenario's own list as its
        // actions, so edits write straight through. No conditions list is assigned here; condTab
        // can't turn true in this mode.
        this.entries = new ArrayList<Choice>();
        for (List<SoundAction> ev : new List[] { scene.onOpen, scene.onEnd, scene.onEscape }) {
            Choice c = new Choice();
            c.actions = ev;
            entries.add(c);
        }
    }

    /**
     * Runs whenever the screen is set up, including when it is shown again. Every widget is
     * rebuilt here from the model rather than kept from before.
     */
    @Override
    public void func_73866_w_() {
        // Held keys keep typing while this screen is open; func_146281_b turns this off again.
        Keyboard.enableRepeatEvents(true);
        // The left column is 30% of the width but never under 170: at width 480 it is 170, at 800
        // it is 240.
        leftW = Math.max(170, field_146294_l * 3 / 10);
        rightX = leftW + 14;
        field_146292_n.clear();
        // Id 0 is the back button and id 1 the ESC toggle; func_146284_a dispatches on these ids.
        field_146292_n.add(new GuiButton(0, field_146294_l - 100, field_146295_m - 26, 90, 20, "Voltar"));
        if (events) {
            // Placed under the three event rows: 44 + 3*22 + 10 = 120.
            escButton = new GuiButton(1, 10, listTop + 3 * rowH + 10, leftW - 10, 20, "");
            field_146292_n.add(escButton);
            updateEscLabel();
            cnpcField = new GuiTextField(field_146289_q, 10, cnpcFieldY(), leftW - 10, 16);
            // Nine characters matches the 1 to 9 digits saveFields accepts, so any full entry
            // still fits in an int.
            cnpcField.func_146203_f(9);
            // A negative cnpc shows as empty, the same state that saveFields writes back as -1.
            cnpcField.func_146180_a(scene.cnpc >= 0 ? String.valueOf(scene.cnpc) : "");
        }

        // Created in both modes, though only frame mode draws it, sends it input or reads it back.
        idField = new GuiTextField(field_146289_q, field_146294_l - 150, 8, 140, 14);
        idField.func_146203_f(40);
        idField.func_146180_a(events ? "" : frame.id);

        rebuildFields();
    }

    // y do campo do CNPC, abaixo do botao de ESC
    private int cnpcFieldY() {
        // Below the ESC button: 44 + 66 + 76 = 186 with the default listTop and rowH.
        return listTop + 3 * rowH + 76;
    }

    private void updateEscLabel() {
        // The button text isn't tied to scene.canEscape, so this must run after each toggle.
        escButton.field_146126_j = "Permitir fechar com ESC: " + (scene.canEscape ? "\u00A7aSim" : "\u00A7cNao");
    }

    private Choice selectedEntry() {
        // Null when nothing is selected, e.g. -1 once every choice is removed; callers that reach
        // rows check this first.
        return (selected >= 0 && selected < entries.size()) ? entries.get(selected) : null;
    }

    private int rowCount() {
        Choice c = selectedEntry();
        if (c == null) return 0;
        // Counts rows in the active tab; 0 without a selection, which keeps the row loops empty.
        return condTab ? c.conditions.size() : c.actions.size();
    }

    // recria campos de texto (um por linha da aba atual), preenchidos com os valores salvos
    private void rebuildFields() {
        // Keeps selected valid after a removal: with 3 entries and selected 3 it becomes 2, and
        // with none it becomes -1.
        if (selected >= entries.size()) selected = entries.size() - 1;
        // Recreated even without a selection, so frame-mode drawing and clicks always have a
        // field.
        choiceText = new GuiTextField(field_146289_q, rightX, listTop + 12, field_146294_l - rightX - 12, 16);
        choiceText.func_146203_f(200);

        valueFields.clear();
        // In frame mode rows start below the tabs, which span listTop+36 to +52. In events mode
        // there are no tabs, so rows start right under the heading.
        rowsTop = listTop + (events ? 26 : 70);
        rowsBottom = field_146295_m - 64; // rodape: erros e dicas
        Choice c = selectedEntry();
        if (c != null) {
            choiceText.func_146180_a(c.text == null ? "" : c.text);
            // A field's x and width depend on its row's type: command rows leave room for the
            // Jogador/Console button, open rows for the browse button. A type change therefore
            // needs a rebuild; y is 0 here and set when drawn.
            for (int i = 0; i < rowCount(); i++) {
                String val = condTab ? c.conditions.get(i).value : c.actions.get(i).value;
                int x = valueX(i);
                GuiTextField f = new GuiTextField(field_146289_q, x, 0, Math.max(20, valueRight(i) - x), 16);
                f.func_146203_f(1000);
                f.func_146180_a(val == null ? "" : val);
                valueFields.add(f);
            }
        }
        // The row count may have shrunk, so the old scroll offset can exceed the new maximum.
        clampScroll();
    }

    /**
     * Copies the widgets back into the model. It must run before any step that recreates fields or
     * reorders rows, or text typed since the last save is lost or written to the wrong row.
     */
    private void saveFields() {
        if (events && cnpcField != null) {
            // vazio ou texto = nenhum dialogo (-1)
            String t = cnpcField.func_146179_b().trim();
            // Only 1 to 9 digits count as an id: "42" gives 42, while "", "abc" or "-5" give -1.
            scene.cnpc = t.matches("[0-9]{1,9}") ? Integer.parseInt(t) : -1;
        }
        if (!events) {
            // Characters other than letters, digits, underscore and hyphen become underscores:
            // "boss fight!" is stored as "boss_fight_".
            frame.id = idField.func_146179_b().trim().replaceAll("[^A-Za-z0-9_\\-]", "_");
        }
        Choice c = selectedEntry();
        if (c == null) return;
        // Event wrappers have no button text, so their text is left alone.
        if (!events) c.text = choiceText.func_146179_b();
        // Both bounds are checked because the row list can change before the fields are rebuilt.
        // Values are written by index into the active tab's list.
        for (int i = 0; i < rowCount() && i < valueFields.size(); i++) {
            if (condTab) c.conditions.get(i).value = valueFields.get(i).func_146179_b();
            else c.actions.get(i).value = valueFields.get(i).func_146179_b();
        }
    }

    // y da linha i no layout (subtrai o scroll; pode ficar fora da area rolavel)
    private int rowY(int i) {
        // Not clipped: with rowsTop 114, i 3 and scroll 44, y is 136. Callers skip rows whose y
        // falls outside the scroll area.
        return rowsTop + i * rowH - scroll;
    }

    // coordenadas X das colunas do painel direito
    private int typeX() {
        return rightX;
    }

    private int flagX() {
        // The type button is 78 wide, so the flag column starts 82 in.
        return rightX + 82;
    }

    private int actionButtonsX() {
        // Three 16-pixel buttons (up, down, remove) that end 12 pixels before the right edge.
        return field_146294_l - 12 - 48;
    }

    private int browseX() {
        // The browse button of open rows sits 22 pixels left of the move buttons.
        return actionButtonsX() - 22;
    }

    // o "+ Acao" fica logo abaixo da ultima linha e rola junto com a lista
    private int addButtonY() {
        // Same as rowY(rowCount()) plus 2, so the add button sits one row past the last row and
        // scrolls with it.
        return rowsTop + rowCount() * rowH - scroll + 2;
    }

    private SoundAction actionAt(int i) {
        // Assumes a selection exists; callers only reach it when rowCount() is above 0.
        return selectedEntry().actions.get(i);
    }

    private Condition conditionAt(int i) {
        return selectedEntry().conditions.get(i);
    }

    private boolean hasFlagButton(int i) {
        // Condition rows always have a flag button (the NAO toggle); action rows have one only for
        // command.
        return condTab || "command".equals(actionAt(i).type);
    }

    // o campo comeca depois do botao Jogador/Console (comando) ou NAO (condicao)
    private int valueX(int i) {
        // The flag button is 52 wide, plus a 4-pixel gap.
        return hasFlagButton(i) ? flagX() + 56 : flagX();
    }

    private int valueRight(int i) {
        // In open rows the field ends before the browse button; all other rows run up to the move
        // buttons.
        boolean browse = !condTab && "open".equals(actionAt(i).type);
        return (browse ? browseX() : actionButtonsX()) - 4;
    }

    private void clampScroll() {
        // The extra row makes room for the add button. With 10 rows, rowH 22 and an area from 114
        // to 236, max is 11*22 - 122 = 120; when everything fits, max is 0.
        int max = Math.max(0, (rowCount() + 1) * rowH - (rowsBottom - rowsTop));
        if (scroll > max) scroll = max;
        if (scroll < 0) scroll = 0;
    }

    private static boolean hasValue(String type) {
        // Types without a value: their fields exist but are neither drawn nor fed keys.
        return !"next".equals(type) && !"close".equals(type) && !"op".equals(type);
    }

    // nos eventos so comando, mensagem e som; fora do "Ao abrir" tambem Abrir dialogo
    private String[] allowedTypes() {
        // In events mode the list depends on the selected entry. onOpen (index 0) gets command,
        // message and sound; onEnd and onEscape also get open.
        if (!events) return TYPES;
        if (selected == 0) return new String[] { "command", "message", "sound" };
        return new String[] { "command", "message", "sound", "open" };
    }

    /**
     * Returns 0, not -1, for an unknown type, so callers never index out of bounds. A type missing
     * from the list is treated as the first one and cycles from there.
     */
    private static int indexOf(String[] list, String type) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(type)) return i;
        }
        return 0;
    }

    private static String typeLabel(String type) {
        return TYPE_LABEL[indexOf(TYPES, type)];
    }

    // erro de validacao da acao, ou null se ela e valida
    private String actionError(SoundAction a) {
        // Only the check uses the trimmed value; the model keeps any surrounding spaces.
        String v = a.value == null ? "" : a.value.trim();
        String t = a.type == null ? "" : a.type;
        if (t.equals("command") && v.isEmpty()) return "comando vazio";
        if (t.equals("message") && v.isEmpty()) return "mensagem vazia";
        if (t.equals("sound") && v.isEmpty()) return "som vazio";
        if (t.equals("open") && !isValidPath(v)) return "escolha o dialogo";
        // The target must resolve through frameIndexOf to an id or a 1-based position.
        if (t.equals("goto") && frameIndexOf(v) < 0) return "frame \"" + v + "\" nao existe";
        // The slot is one or two digits, e.g. "0" or "12".
        if (t.equals("cnpc_opcao") && !v.matches("[0-9]{1,2}"))
            return "slot da opcao no CNPC (0, 1...)";
        return null;
    }

    /**
     * Types with no check here, such as op, need no value and always pass.
     */
    private static String conditionError(Condition c) {
        String v = c.value == null ? "" : c.value.trim();
        if (c.type.equals("permission") && v.isEmpty()) return "permissao vazia";
        // Accepts mod:item with an optional :meta and an optional count, in any case:
        // "minecraft:diamond 3" and "minecraft:wool:14 2" pass, "diamond" fails.
        if (c.type.equals("item") && !v.matches("(?i)[a-z0-9_.\\-]+:[a-z0-9_.\\-]+(:\\d+)?(\\s+\\d+)?"))
            return "use minecraft:diamond 3";
        // An objective of up to 16 such characters, a comparison, then a possibly negative
        // integer: "missao >= 3" and "kills<-1" pass.
        if (c.type.equals("score") && !v.matches("[A-Za-z0-9_.\\-]{1,16}\\s*(>=|<=|!=|=|>|<)\\s*-?\\d+"))
            return "use objetivo >= 3";
        if (c.type.equals("level") && !v.matches("\\d+")) return "use um numero";
        if (c.type.equals("cnpc_disponivel") && !v.matches("[0-9]+")) return "use o id do dialogo do CNPC";
        if (c.type.equals("dialogo") && !v.matches("\\d+")) return "use o id do dialogo do CNPC";
        // A quest id, optionally followed by one state word in any case: "1453" and "1453 Ativa"
        // pass.
        if (c.type.equals("quest") && !v.matches("(?i)\\d+(\\s+(concluida|ativa|pronta|aceitavel))?"))
            return "use 1453 concluida|ativa|pronta|aceitavel";
        return null;
    }

    // caminho de dialogo: cada parte e [A-Za-z0-9_\-]+ (".json" no fim e opcional)
    private static boolean isValidPath(String path) {
        // A path with backslashes and a .json ending, such as npcs\guard.json, is checked as
        // npcs/guard.
        String p = path.replace('\\', '/');
        if (p.endsWith(".json")) p = p.substring(0, p.length() - 5);
        if (p.isEmpty()) return false;
        // The -1 limit keeps empty parts, so a leading, trailing or doubled slash makes the path
        // invalid.
        for (String part : p.split("/", -1)) {
            if (!part.matches("[A-Za-z0-9_\\-]+")) return false;
        }
        return true;
    }

    // indice do frame de um alvo de goto (id, ou numero da posicao); -1 se nao resolve
    private int frameIndexOf(String ref) {
        // An empty reference never resolves, even if some frame has an empty id.
        if (ref.isEmpty()) return -1;
        for (int i = 0; i < scene.frames.size(); i++) {
            // For the frame being edited, the trimmed id field is compared instead of frame.id,
            // which saveFields stores with characters replaced.
            String id = i == frameIndex ? idField.func_146179_b().trim() : scene.frames.get(i).id;
            // Ids are tried before numbers, so a frame whose id is "2" wins over the second
            // position.
            if (ref.equals(id)) return i;
        }
        try {
            int n = Integer.parseInt(ref);
            // A 1-based position: "3" gives index 2 when there are at least 3 frames, while 0 or a
            // number that is too large gives -1.
            if (n >= 1 && n <= scene.frames.size()) return n - 1;
        } catch (NumberFormatException ignored) {}
        return -1;
    }

    /**
     * Drives the red '!' in the entry list. Conditions are null-checked because event wrappers
     * have none.
     */
    private boolean hasErrors(Choice c) {
        for (SoundAction a : c.actions)
            if (actionError(a) != null) return true;
        if (c.conditions != null) for (Condition cond : c.conditions)
            if (conditionError(cond) != null) return true;
        return false;
    }

    private void addEntry() {
        saveFields();
        // Saved before the cap check, so the current entry keeps its typing even when the cap
        // stops the add.
        if (entries.size() >= MAX_CHOICES) return;
        Choice c = new Choice();
        // The default text numbers the new choice by its position, e.g. the fourth is "Opcao 4".
        c.text = "Opcao " + (entries.size() + 1);
        entries.add(c);
        // The new choice is selected and its text field focused, so typing names it at once.
        selected = entries.size() - 1;
        scroll = 0;
        rebuildFields();
        choiceText.func_146195_b(true);
    }

    private void addRow() {
        saveFields();
        Choice c = selectedEntry();
        // saveFields runs before these checks, so nothing typed is lost if the row is refused.
        if (c == null || rowCount() >= MAX_ROWS) return;
        if (condTab) {
            Condition c2 = new Condition();
            // New conditions start as item and new actions as command, both without a value, so
            // they are flagged invalid until filled.
            c2.type = "item";
            c.conditions.add(c2);
        } else {
            SoundAction a = new SoundAction();
            a.type = "command";
            c.actions.add(a);
        }
        rebuildFields();
        // Overshoots and then clamps to reach the bottom, so the new row and the add button under
        // it are visible.
        scroll = Integer.MAX_VALUE;
        clampScroll();
        if (!valueFields.isEmpty())
            valueFields.get(valueFields.size() - 1).func_146195_b(true); // ja foca para digitar
    }

    private void openPicker(final SoundAction a) {
        saveFields();
        // A valid existing path opens the browser in its folder: "npcs/guard" opens in "npcs". A
        // path with no slash, or an invalid one, starts with an empty folder.
        String v = a.value == null ? "" : a.value.trim();
        String folder = "";
        int slash = v.lastIndexOf('/');
        if (slash > 0 && isValidPath(v)) folder = v.substring(0, slash);
        // The listener writes the picked path straight into the action. When this screen is shown
        // again, its init hook rebuilds the fields from the model, so the new value appears.
        field_146297_k.func_147108_a(new DialogBrowserScreen(folder, this, new DialogBrowserScreen.PickListener() {
            @Override
            public void onPick(String path) {
                a.value = path;
            }
        }));
    }

    /**
     * Hit tests use the same coordinates as func_73863_a, and the first region that handles a
     * click returns. The text fields come first and always get the click, so focus leaves fields
     * that were not clicked.
     */
    @Override
    protected void func_73864_a(int mx, int my, int btn) {
        super.func_73864_a(mx, my, btn);

        if (!events) {
            idField.func_146192_a(mx, my, btn);
            choiceText.func_146192_a(mx, my, btn);
        } else {
            cnpcField.func_146192_a(mx, my, btn);
        }

        // seleciona / move / remove opcao (eventos: so seleciona, ordem e fixa)
        for (int i = 0; i < entries.size(); i++) {
            // Entry rows don't scroll: row i spans listTop + i*rowH down to 4 pixels short of the
            // next row.
            int y = listTop + i * rowH;
            if (my >= y && my <= y + rowH - 4 && mx >= 10 && mx <= leftW) {
                if (btn != 0) return; // so o botao esquerdo age sobre a lista
                if (!events) {
                    int bx = leftW - 48;
                    // The move and remove buttons take the last 48 pixels of the row, 16 each;
                    // moveEntry keeps the selection on the same entry.
                    if (mx >= bx && mx < bx + 16) { saveFields(); moveEntry(entries, i, i - 1, true); return; }
                    if (mx >= bx + 16 && mx < bx + 32) { saveFields(); moveEntry(entries, i, i + 1, true); return; }
                    if (mx >= bx + 32 && mx <= leftW) {
                        saveFields();
                        entries.remove(i);
                        // rebuildFields clamps selected if it now points past the new end.
                        rebuildFields();
                        return;
                    }
                }
                saveFields();
                // Any other click in the row selects it. Scroll resets because the newly selected
                // entry has its own rows.
                selected = i;
                scroll = 0;
                rebuildFields();
                return;
            }
        }

        // + Opcao (so existe no modo normal)
        int addChoiceY = listTop + entries.size() * rowH + 2;
        if (!events && btn == 0 && entries.size() < MAX_CHOICES && mx >= 10 && mx <= 120
            && my >= addChoiceY && my <= addChoiceY + 18) {
            addEntry();
            return;
        }

        Choice c = selectedEntry();
        if (c == null) return;

        // The tab strip lies between listTop+36 and +52: actions from rightX to +80, conditions
        // from +84 to +170, matching drawTab.
        if (!events && btn == 0 && my >= listTop + 36 && my <= listTop + 52) {
            if (mx >= rightX && mx < rightX + 80) {
                saveFields();
                condTab = false;
                scroll = 0;
                rebuildFields();
                return;
            }
            if (mx >= rightX + 84 && mx < rightX + 170) {
                saveFields();
                condTab = true;
                scroll = 0;
                rebuildFields();
                return;
            }
        }

        // clique-direito no botao de tipo cicla de tras pra frente; os outros avancam
        for (int i = 0; i < rowCount(); i++) {
            int y = rowY(i);
            // Rows scrolled out of view are skipped, so hidden fields and buttons don't take
            // clicks.
            if (y < rowsTop - 2 || y > rowsBottom - rowH) continue; // fora da area rolavel

            String type = condTab ? conditionAt(i).type : actionAt(i).type;
            GuiTextField field = valueFields.get(i);
            // Every visible value field gets the click, even when the click is off its row, so
            // clicking elsewhere unfocuses it.
            if (hasValue(type)) field.func_146192_a(mx, my, btn);

            if (my < y || my > y + 18) continue;

            if (mx >= typeX() && mx < typeX() + 78) {
                saveFields();
                String[] list = condTab ? COND_TYPES : allowedTypes();
                // Adding length-1 and then taking the remainder steps back one place without going
                // negative. With 8 condition types, a right click on op (0) gives 7,
                // cnpc_disponivel; other buttons give 1, permission.
                int idx = indexOf(list, type) + (btn == 1 ? list.length - 1 : 1);
                if (condTab) conditionAt(i).type = list[idx % list.length];
                else actionAt(i).type = list[idx % list.length];
                // Rebuilt because the new type can move or resize the value field.
                rebuildFields();
                return;
            }
            if (btn != 0) continue;

            // Negation is toggled directly in the model; no rebuild is needed because the layout
            // doesn't change.
            if (condTab && mx >= flagX() && mx < flagX() + 52) {
                conditionAt(i).not = !conditionAt(i).not;
                return;
            }
            if (!condTab && "command".equals(type) && mx >= flagX() && mx < flagX() + 52) {
                // alterna quem executa o comando: jogador ou servidor
                actionAt(i).as = "player".equals(actionAt(i).as) ? "server" : "player";
                return;
            }
            if (!condTab && "open".equals(type) && mx >= browseX() && mx < browseX() + 20) {
                openPicker(actionAt(i));
                return;
            }

            int bx = actionButtonsX();
            // Same button layout as in the entry list, applied to the active tab's list. Selection
            // tracking is off because rows can't be selected.
            List<?> target = condTab ? c.conditions : c.actions;
            if (mx >= bx && mx < bx + 16) {
                saveFields();
                moveEntry(target, i, i - 1, false);
                return;
            }
            if (mx >= bx + 16 && mx < bx + 32) {
                saveFields();
                moveEntry(target, i, i + 1, false);
                return;
            }
            if (mx >= bx + 32 && mx < bx + 48) {
                saveFields();
                // Later rows shift up, and rebuildFields realigns valueFields with them.
                target.remove(i);
                rebuildFields();
                return;
            }
        }

        // + Acao / + Condicao
        int ay = addButtonY();
        // Clickable only while the add button lies inside the row area, the same rule drawing
        // uses; addRow enforces MAX_ROWS.
        if (btn == 0 && ay <= rowsBottom && mx >= rightX && mx <= rightX + 110
            && my >= ay && my <= ay + 18) {
            addRow();
        }
    }

    // sobe/desce um item da lista
    private void moveEntry(List<?> list, int i, int j, boolean tracksSelection) {
        // Moving the first item up or the last item down does nothing, not even a rebuild.
        if (j < 0 || j >= list.size()) return;
        Collections.swap(list, i, j);
        if (tracksSelection) {
            // The selection follows the moved entry, and an entry swapped into its place keeps its
            // own: moving selected entry 2 up selects 1.
            if (selected == i) selected = j;
            else if (selected == j) selected = i;
        }
        // Fields are rebuilt because their values are still in the old row order.
        rebuildFields();
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int d = Mouse.getEventDWheel();
        if (d != 0) {
            // Each wheel event scrolls one row in the direction of its sign, whatever its size;
            // positive deltas move toward the first rows.
            scroll -= Integer.signum(d) * rowH;
            clampScroll();
        }
    }

    @Override
    protected void func_73869_a(char c, int code) {
        // ESC saves and returns to the parent instead of closing the screen.
        if (code == Keyboard.KEY_ESCAPE) {
            goBack();
            return;
        }

        // In events mode only the CNPC field takes keys, and only while focused, for digits and
        // for control characters (below 32, or 127) such as backspace.
        if (!events) {
            idField.func_146201_a(c, code);
            choiceText.func_146201_a(c, code);
        } else if (cnpcField.func_146206_l()
            && (Character.isDigit(c) || c < 32 || c == 127)) {
            cnpcField.func_146201_a(c, code);
        }

        Choice ch = selectedEntry();
        // Keys go to the field at the same index as the row, and only for types that have a value.
        for (int i = 0; i < valueFields.size() && ch != null && i < rowCount(); i++) {
            String type = condTab ? conditionAt(i).type : actionAt(i).type;
            if (hasValue(type)) valueFields.get(i).func_146201_a(c, code);
        }
        // Saved after every key, so the validation markers on the next draw match what was typed.
        saveFields();
    }

    /**
     * Id 0 goes back; id 1 exists only in events mode and flips scene.canEscape.
     */
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) goBack();
        if (button.field_146127_k == 1 && events) {
            scene.canEscape = !scene.canEscape;
            updateEscLabel();
        }
    }

    private void goBack() {
        // Text typed since the last save exists only in the fields, so it is stored before the
        // screen switches.
        saveFields();
        field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_146281_b() {
        // Counterpart of enableRepeatEvents(true) in func_73866_w_.
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public boolean func_73868_f() {
        // False keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void func_73863_a(int mx, int my, float partial) {
        // Draws in this order: header, entry list, editor, hints, then the standard buttons last
        // through super.
        func_146276_q_();

        if (events) {
            func_73731_b(field_146289_q, "\u00A7fEventos do dialogo  \u00A78(executados no servidor)", 10, 10, 0xFFFFFF);
            func_73731_b(field_146289_q, "\u00A77Substitui dialogo do CNPC:", 10, cnpcFieldY() - 11, 0xFFFFFF);
            cnpcField.func_146194_f();
            func_73731_b(field_146289_q, "\u00A78id do CNPC; vazio = nenhum", 10, cnpcFieldY() + 19, 0xFFFFFF);
        } else {
            func_73731_b(field_146289_q,
                "\u00A7fEscolhas do frame " + (frameIndex + 1) + "/" + scene.frames.size()
                    + "  \u00A78(executadas no servidor)",
                10, 10, 0xFFFFFF);
            func_73731_b(field_146289_q, "\u00A77id do frame:", field_146294_l - 150 - 62, 11, 0xFFFFFF);
            idField.func_146194_f();
        }

        // lista de opcoes / eventos
        func_73731_b(field_146289_q,
            events ? "\u00A77Quando" : "\u00A77Opcoes \u00A78(max " + MAX_CHOICES + ", teclas 1-" + MAX_CHOICES + " no jogo)",
            10, listTop - 12, 0xFFFFFF);
        for (int i = 0; i < entries.size(); i++) {
            Choice o = entries.get(i);
            int y = listTop + i * rowH;
            boolean sel = i == selected;
            boolean hover = mx >= 10 && mx <= leftW && my >= y && my <= y + rowH - 4;
            func_73734_a(10, y, leftW, y + rowH - 4,
                sel ? 0xFF2C4A5A : (hover ? 0xFF263238 : 0xFF1A1A1A));
            // Every entry is validated on every draw, so the '!' marker updates as soon as typing
            // is saved.
            boolean bad = hasErrors(o);
            String label = events
                ? ((bad ? "\u00A7c! " : "") + "\u00A7f" + EVENT_LABEL[i]
                    + " \u00A78(" + o.actions.size() + ")")
                : ((bad ? "\u00A7c! " : "") + "\u00A77" + (i + 1) + ". \u00A7f"
                    + translateColors(o.text) + (o.conditions.isEmpty() ? "" : " \u00A7e[?]"));
            // In frame mode, labels stop before the 48-pixel move buttons; the trim takes 14 more
            // for the left padding.
            int labelW = events ? leftW - 4 : leftW - 48 - 4;
            func_73731_b(field_146289_q, field_146289_q.func_78269_a(label, labelW - 14), 14, y + 5, 0xFFFFFF);
            if (!events) {
                int bx = leftW - 48;
                drawSmallButton(bx, y, "\u2191", mx, my);
                drawSmallButton(bx + 16, y, "\u2193", mx, my);
                drawSmallButton(bx + 32, y, "\u00A7cx", mx, my);
            }
        }
        // Hidden at MAX_CHOICES, matching the click check in func_73864_a.
        if (!events && entries.size() < MAX_CHOICES) {
            drawButton(10, listTop + entries.size() * rowH + 2, 110, "+ Opcao", mx, my);
        }
        if (!events && entries.isEmpty()) {
            func_73731_b(field_146289_q, "\u00A78Sem opcoes: o clique so avanca.", 10, listTop + 26, 0xFFFFFF);
        }
        if (events) {
            func_73731_b(field_146289_q, "\u00A78Ao terminar: so conta se o jogador", 10, listTop + 3 * rowH + 36, 0xFFFFFF);
            func_73731_b(field_146289_q, "\u00A78passou por todas as escolhas.", 10, listTop + 3 * rowH + 46, 0xFFFFFF);
        }

        // editor da opcao selecionada (ou do evento selecionado, em modo eventos)
        Choice c = selectedEntry();
        if (c != null) {
            if (!events) {
                func_73731_b(field_146289_q, "\u00A77Texto do botao \u00A78(cores com &)", rightX, listTop, 0xFFFFFF);
                choiceText.func_146194_f();

                drawTab(rightX, listTop + 36, 80, "Acoes (" + c.actions.size() + ")", !condTab, mx, my);
                drawTab(rightX + 84, listTop + 36, 86, "Condicoes (" + c.conditions.size() + ")", condTab, mx, my);
            } else {
                func_73731_b(field_146289_q, "\u00A77Acoes \u00A78(" + EVENT_LABEL[selected] + ", em ordem)",
                    rightX, listTop, 0xFFFFFF);
            }

            for (int i = 0; i < rowCount(); i++) {
                int y = rowY(i);
                // Same visibility rule as the click loop, so nothing is drawn where it can't be
                // clicked.
                if (y < rowsTop - 2 || y > rowsBottom - rowH) continue; // fora da area rolavel
                if (condTab) drawCondition(conditionAt(i), valueFields.get(i), y, mx, my);
                else drawAction(actionAt(i), valueFields.get(i), y, mx, my);
            }

            int ay = addButtonY();
            // Hidden both when it has scrolled past the row area and when the entry has MAX_ROWS
            // rows.
            if (ay <= rowsBottom && rowCount() < MAX_ROWS) {
                drawButton(rightX, ay, 110, condTab ? "+ Condicao" : "+ Acao", mx, my);
            }

            drawHints(c);
        }

        super.func_73863_a(mx, my, partial);
    }

    private void drawTab(int x, int y, int w, String label, boolean active, int mx, int my) {
        boolean hover = mx >= x && mx < x + w && my >= y && my <= y + 16;
        func_73734_a(x, y, x + w, y + 16, active ? 0xFF2C4A5A : (hover ? 0xFF3A5A66 : 0xFF2A2A2A));
        // The active tab gets a 1-pixel underline.
        if (active) func_73734_a(x, y + 15, x + w, y + 16, 0xFFFFE066);
        func_73732_a(field_146289_q, label, x + w / 2, y + 4, 0xFFFFFF);
    }

    // desenha linha de acao: [tipo][Jogador/Console][campo][...][↑][↓][x]
    private void drawAction(SoundAction a, GuiTextField field, int y, int mx, int my) {
        drawButton(typeX(), y, 78, typeLabel(a.type), mx, my);

        boolean command = "command".equals(a.type);
        if (command) {
            boolean player = "player".equals(a.as);
            drawButton(flagX(), y, 52, player ? "\u00A7eJogador" : "\u00A7bConsole", mx, my);
        }
        int fieldX = command ? flagX() + 56 : flagX();

        if (hasValue(a.type)) {
            // The position is set on each draw because scrolling changes y after rebuildFields.
            field.field_146209_f = fieldX;
            field.field_146210_g = y + 1;
            field.func_146194_f();
            // The hint shows only while the field is empty and unfocused, so it doesn't overlap
            // the cursor.
            if (field.func_146179_b().isEmpty() && !field.func_146206_l()) {
                func_73731_b(field_146289_q, "\u00A78" + actionHint(a.type), fieldX + 4, y + 5, 0xFFFFFF);
            }
        } else {
            // Among action types only next and close reach here, because hasValue is false only
            // for them and op.
            String note = "next".equals(a.type) ? "continua para o proximo frame" : "fecha o dialogo";
            func_73731_b(field_146289_q, "\u00A78" + note, fieldX + 4, y + 5, 0xFFFFFF);
        }
        if ("open".equals(a.type)) {
            drawButton(browseX(), y, 20, "...", mx, my);
        }
        drawMoveButtons(y, mx, my);
        // A red bar at the left edge marks an invalid row.
        if (actionError(a) != null) func_73734_a(rightX - 4, y, rightX - 2, y + 18, 0xFFFF5555);
    }

    private void drawCondition(Condition c, GuiTextField field, int y, int mx, int my) {
        drawButton(typeX(), y, 78, COND_LABEL[indexOf(COND_TYPES, c.type)], mx, my);
        drawButton(flagX(), y, 52, c.not ? "\u00A7cNAO" : "\u00A77(sim)", mx, my);

        int fieldX = flagX() + 56;
        if (hasValue(c.type)) {
            field.field_146209_f = fieldX;
            field.field_146210_g = y + 1;
            field.func_146194_f();
            if (field.func_146179_b().isEmpty() && !field.func_146206_l()) {
                func_73731_b(field_146289_q, "\u00A78" + conditionHint(c.type), fieldX + 4, y + 5, 0xFFFFFF);
            }
        } else {
            // Among condition types only op reaches this branch.
            func_73731_b(field_146289_q, "\u00A78o jogador precisa ser OP", fieldX + 4, y + 5, 0xFFFFFF);
        }
        drawMoveButtons(y, mx, my);
        if (conditionError(c) != null) func_73734_a(rightX - 4, y, rightX - 2, y + 18, 0xFFFF5555);
    }

    private void drawMoveButtons(int y, int mx, int my) {
        drawSmallButton(actionButtonsX(), y, "\u2191", mx, my);
        drawSmallButton(actionButtonsX() + 16, y, "\u2193", mx, my);
        drawSmallButton(actionButtonsX() + 32, y, "\u00A7cx", mx, my);
    }

    /**
     * Placeholder text for each action type, shown in empty, unfocused fields; other types get
     * none.
     */
    private static String actionHint(String type) {
        if ("command".equals(type)) return "give {player} minecraft:diamond 1   (sem /)";
        if ("message".equals(type)) return "&aTexto no chat do jogador";
        if ("sound".equals(type)) return "random.levelup";
        if ("open".equals(type)) return "pasta/dialogo  (use ...)";
        if ("goto".equals(type)) return "id do frame ou numero";
        if ("cnpc_opcao".equals(type)) return "slot da opcao no dialogo do CNPC (0, 1...)";
        return "";
    }

    private static String conditionHint(String type) {
        if ("permission".equals(type)) return "grupo.vip  (plugin; sem plugin = OP)";
        if ("item".equals(type)) return "minecraft:diamond 3";
        if ("score".equals(type)) return "missao >= 3";
        if ("level".equals(type)) return "10";
        if ("dialogo".equals(type)) return "3556  (id do dialogo no CNPC)";
        if ("cnpc_disponivel".equals(type)) return "3556  (dialogo do CNPC liberado p/ o jogador)";
        if ("quest".equals(type)) return "1453 concluida|ativa|pronta|aceitavel";
        return "";
    }

    /**
     * Shows the first invalid row of the active tab, then two fixed help lines for that tab. In
     * frame mode it also shows a frames summary on the left.
     */
    private void drawHints(Choice c) {
        int y = field_146295_m - 58;
        for (int i = 0; i < rowCount(); i++) {
            String err = condTab ? conditionError(conditionAt(i)) : actionError(actionAt(i));
            if (err != null) {
                func_73731_b(field_146289_q, "\u00A7c" + (condTab ? "Condicao " : "Acao ")
                    + (i + 1) + ": " + err + " \u00A78(o servidor recusaria este dialogo)",
                    rightX, y, 0xFFFFFF);
                // Stops at the first error so a single line fits the footer.
                break;
            }
        }
        if (condTab) {
            func_73731_b(field_146289_q,
                "\u00A78Todas precisam passar; NAO inverte. Quem nao passa nao ve a opcao.",
                rightX, field_146295_m - 36, 0xFFFFFF);
            func_73731_b(field_146289_q,
                "\u00A78Avaliadas quando o dialogo abre e de novo no clique.",
                rightX, field_146295_m - 24, 0xFFFFFF);
        } else {
            func_73731_b(field_146289_q,
                "\u00A78Variaveis: {player} {npc} {x} {y} {z} {world} {dialog}",
                rightX, field_146295_m - 36, 0xFFFFFF);
            func_73731_b(field_146289_q, events
                    ? "\u00A78Ao abrir: so comando, mensagem e som."
                    : "\u00A78Sem Abrir/Ir/Fechar a opcao continua para o proximo frame.",
                rightX, field_146295_m - 24, 0xFFFFFF);
        }
        if (!events) {
            func_73731_b(field_146289_q, "\u00A78Frames: " + framesSummary(), 10, field_146295_m - 24, 0xFFFFFF);
        }
    }

    /**
     * Lists frames as position or position=id: frames with the id "intro" and no id give "1=intro,
     * 2".
     */
    private String framesSummary() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < scene.frames.size(); i++) {
            // The length is checked before appending, so the summary stops once past 60 characters
            // but may overrun by its last entry.
            if (sb.length() >= 60) break;
            // Reads the live id field for the frame being edited, so the summary updates while
            // typing.
            String id = i == frameIndex ? idField.func_146179_b().trim() : scene.frames.get(i).id;
            if (sb.length() > 0) sb.append(", ");
            sb.append(i + 1);
            if (id != null && !id.isEmpty()) sb.append('=').append(id);
        }
        return sb.toString();
    }

    private void drawButton(int x, int y, int w, String label, int mx, int my) {
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + 18;
        func_73734_a(x, y, x + w, y + 18, hover ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(field_146289_q, label, x + w / 2, y + 5, 0xFFFFFF);
    }

    private void drawSmallButton(int x, int y, String label, int mx, int my) {
        // Small buttons are 15 pixels wide inside 16-pixel click slots.
        boolean hover = mx >= x && mx < x + 15 && my >= y && my <= y + 18;
        func_73734_a(x, y, x + 15, y + 18, hover ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(field_146289_q, label, x + 8, y + 5, 0xFFFFFF);
    }

    private static String translateColors(String s) {
        // Turns & color codes into the section sign so button text previews in color; null gives
        // empty text.
        return s == null ? "" : s.replace('&', '\u00A7');
    }
}
