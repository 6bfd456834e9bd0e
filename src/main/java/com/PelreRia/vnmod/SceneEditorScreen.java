package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.FileMessage;
import com.PelreRia.vnmod.messages.ResultMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Editor de cenas na GUI do jogo.
 *
 *  - Painel da esquerda: campos de body, olhos, boca, partes extras e nome do arquivo + botoes.
 *  - Area direita: caixa de dialogo onde se escreve quem fala e a fala.
 *  - Fundo: preview do personagem, com selecao, movimento e escala das partes.
 *
 * Atalhos: Esc fecha (pergunta se houver alteracoes), F1 mostra/oculta o painel,
 * setas movem as partes selecionadas.
 * Cores no texto: codigos &0 a &f.
 */
@SideOnly(Side.CLIENT)
public class SceneEditorScreen extends GuiScreen
{
    // ---------- Editores da caixa de dialogo ----------
    private TextBox speakerEditor;
    private TextBox textEditor;

    // ---------- Cena em memoria ----------
    private Scenario sceneData = new Scenario();
    private int currentFrame = 0;

    // Pasta (relativa a config/vnmod/) de onde o JSON abriu; "" = raiz.
    private String sceneFolder = "";

    // Abre uma cena vazia na raiz.
    public SceneEditorScreen()
    {
        // An empty scene in the root folder, with no file on disk yet.
        this("", "scene", null);
    }

    // Arquivo aberto do browser: armazena pasta, nome do arquivo (sem .json) e o Scenario.
    // sceneName = mesmo do arquivo; savedFileName = nome do .json atualmente em disco.
    // Reaberto ja salvo: a snapshot inicial e' tirada no initGui.
    public SceneEditorScreen(String folder, String name, Scenario existing)
    {
        this.sceneFolder = folder != null ? folder : "";
        this.sceneName = (name != null && !name.isEmpty()) ? name : "scene";
        // A Scenario with null frames is ignored, and the editor starts from an empty scene. Only
        // a loaded one marks savedFileName as already on disk.
        if (existing != null && existing.frames != null)
        {
            this.sceneData = existing;
            this.savedFileName = this.sceneName;
            for (DialogFrame f : this.sceneData.frames)
            {
                // Null lists are filled in so the code can iterate and add without null checks.
                if (f.layers == null) f.layers = new ArrayList();
                if (f.choices == null) f.choices = new ArrayList();
            }
        }
    }

    // Seleciona o frame indicado (limitado ao intervalo valido).
    public void setCurrentFrame(int index)
    {
        if (sceneData == null || sceneData.frames == null || sceneData.frames.isEmpty()) return;
        // Example with 3 frames: 7 selects frame 2 and -1 selects frame 0. Nothing changes when
        // there are no frames.
        this.currentFrame = Math.max(0, Math.min(index, sceneData.frames.size() - 1));
    }

    // ---------- Posicao/escala das partes do frame atual ----------
    // 0 = body, 1 = eyes, 2 = mouth, 3.. = partes extras.
    private final int[] posX = new int[MAX_LAYERS];
    private final int[] posY = new int[MAX_LAYERS];
    private final float[] scl = new float[MAX_LAYERS];

    // Parte extra = entrada em "layers" do frame. Cada parte tem seu campo de escala no
    // painel; x/y vem de posX[]/posY[].
    private static final int FIXED_LAYERS = 3; // body, eyes, mouth
    private static final int MAX_EXTRAS = 16;
    private static final int MAX_LAYERS = FIXED_LAYERS + MAX_EXTRAS;

    // ---------- Linhas das partes extras no painel ----------
    private final List<GuiTextField> extraScaleFields = new ArrayList();
    private int extrasTop;
    private int addPartY;
    private int panelContentBottom = 290;
    private static final int EXTRA_ROW_H = 22;

    // Retorno de uma tela filha: preserva as edicoes ja digitadas em vez de
    // sobrescrever o frame com os campos antigos.
    private boolean returningFromChild = false;
    private GuiButton choicesButton;
    private GuiButton cenaButton;

    private String savedSnapshot;   // serializacao do estado salvo
    private String savedFileName;   // nome do .json atualmente em disco (null = nunca)
    private String statusMsg;
    private long statusUntil;

    // Modal de confirmação (saída suja ou sobrescrita).
    private static final int MODAL_NONE = 0, MODAL_EXIT = 1, MODAL_OVERWRITE = 2;
    private int modal = MODAL_NONE;
    private boolean exitAfterSave = false; // sobrescrita iniciada por "salvar e sair"
    private boolean showDialog = true;
    private String sceneName = "scene";

    // Painel esquerdo
    private boolean painelOculto = false;  // F1 alterna
    private GuiTextField txtBody;
    private GuiTextField txtEyes;
    private GuiTextField txtMouth;
    private GuiTextField txtBodyScale;
    private GuiTextField txtEyesScale;
    private GuiTextField txtMouthScale;
    private GuiTextField txtSceneName;

    // Caixa de dialogo (area direita)
    private int boxLeft;
    private int boxTop;
    private int boxRight;
    private int boxBottom;
    private int panelW;              // calculado em initGui()

    // Layout dos campos do painel (calculado em initGui, lido em draw/mouse)
    private int rowBodyY;
    private int rowEyesY;
    private int rowMouthY;
    private int paletteY;
    private int colScaleX;           // x do campo de escala
    private int colPickX;            // x do botao "..." (busca imagem)

    // ---------- Cenas longas: rolar o painel esquerdo ----------
    // panelScroll > 0 = conteudo subiu (rolou para baixo); clamp em [0, panelMaxScroll].
    private int panelScroll = 0;
    private int panelMaxScroll = 0;
    private boolean panelBarDrag = false;    // arrastando a barrinha de rolagem
    private int panelBarGrab = 0;            // distancia do clique ate o topo do thumb

    // ================= ciclo de vida =================

    @Override
    public void func_73866_w_()
    {
        Keyboard.enableRepeatEvents(true);

        // Voltar de uma tela filha: preserva as edicoes ja digitadas.
        if (txtBody != null && !returningFromChild) storeFieldsToFrame();
        returningFromChild = false;

        // Painel ocupa um quarto da largura, no minimo 200.
        this.panelW = Math.max(this.field_146294_l / 4, 200);

        final int PADDING = 10;
        final int SCALE_W = 44;
        final int PICK_W = 20;
        // Example with panelW 200: textW 104, "..." at x 118, scale field at x 142 ending at 186,
        // which clears the 7 px scroll bar.
        int textW = panelW - PADDING * 2 - SCALE_W - PICK_W - 12;

        colPickX = PADDING + textW + 4;
        colScaleX = colPickX + PICK_W + 4;

        rowBodyY = 40;
        rowEyesY = 86;
        rowMouthY = 132;
        paletteY = 178;

        txtBody       = new GuiTextField(this.field_146289_q, PADDING, rowBodyY, textW, 16);
        txtBody.func_146203_f(200);
        txtBodyScale  = new GuiTextField(this.field_146289_q, colScaleX, rowBodyY, SCALE_W, 16);

        txtEyes       = new GuiTextField(this.field_146289_q, PADDING, rowEyesY, textW, 16);
        txtEyes.func_146203_f(32000);
        txtEyesScale  = new GuiTextField(this.field_146289_q, colScaleX, rowEyesY, SCALE_W, 16);

        txtMouth      = new GuiTextField(this.field_146289_q, PADDING, rowMouthY, textW, 16);
        txtMouth.func_146203_f(32000); // espelha txtEyes
        txtMouthScale = new GuiTextField(this.field_146289_q, colScaleX, rowMouthY, SCALE_W, 16);

        // Read the name from the field that is about to be replaced, so a typed but unsaved name
        // survives every re-init. Only the very first init falls back to sceneName.
        String savedName = txtSceneName != null ? txtSceneName.func_146179_b() : sceneName;
        txtSceneName  = new GuiTextField(this.field_146289_q, PADDING, paletteY + 66, panelW - PADDING * 2, 16);
        txtSceneName.func_146203_f(60);
        txtSceneName.func_146180_a(savedName);

        // Area da caixa de dialogo, sempre ancorada embaixo da tela
        final int BOX_MARGIN = 16;
        final int BOX_HEIGHT = 120;
        boxLeft   = panelW + BOX_MARGIN;
        boxRight  = this.field_146294_l - BOX_MARGIN;
        boxTop    = this.field_146295_m - BOX_HEIGHT - BOX_MARGIN;
        boxBottom = this.field_146295_m - 10;

        int editorLeft = boxLeft + 10;
        int editorWidth = boxRight - boxLeft - 20;

        // ---- Speaker editor: single line (Enter é bloqueado) ----
        speakerEditor = new TextBox(this.field_146289_q, false, true, 0xFFFFFF);
        speakerEditor.setPosition(editorLeft, boxTop + 9, editorWidth);
        speakerEditor.setMaxLength(80);
        speakerEditor.setPlaceholder("clique p/ nomear quem fala");
        speakerEditor.lineHeight = 11;

        // ---- Text editor: multiline (Enter quebra linha) ----
        textEditor = new TextBox(this.field_146289_q, true, false, 0xFFFFFF);
        textEditor.setPosition(editorLeft, boxTop + 26, editorWidth);
        textEditor.setMaxLength(500);
        textEditor.setPlaceholder("clique p/ escrever a fala  (use &c, &l, &n ...)");
        textEditor.lineHeight = 11;

        // Botoes.
        final int playY = this.field_146295_m - 96;
        final int finalY = this.field_146295_m - 68;
        field_146292_n.clear();
        field_146292_n.add(new GuiButton(14, this.field_146294_l - 96, 6, 90, 18, showDialog ? "Ocultar caixa" : "Mostrar caixa")); // sempre visivel
        field_146292_n.add(new GuiButton(18, this.field_146294_l - 190, 6, 90, 18, painelOculto ? "Mostrar painel" : "Ocultar painel")); // sempre visivel (F1)
        field_146292_n.add(new GuiButton(10, PADDING, playY, 22, 20, "<"));
        field_146292_n.add(new GuiButton(11, PADDING + 26, playY, 22, 20, ">"));
        field_146292_n.add(new GuiButton(12, PADDING + 52, playY, 62, 20, "+Frame"));
        field_146292_n.add(new GuiButton(13, PADDING + 118, playY, 62, 20, "Delete"));
        field_146292_n.add(new GuiButton(0, PADDING, finalY, 88, 20, "Salvar"));
        field_146292_n.add(new GuiButton(1, PADDING + 92, finalY, 88, 20, "Fechar"));
        choicesButton = new GuiButton(15, PADDING, this.field_146295_m - 124, 116, 20, "Escolhas");
        field_146292_n.add(choicesButton);
        field_146292_n.add(new GuiButton(16, PADDING + 120, this.field_146295_m - 124, 60, 20, "Eventos"));
        cenaButton = new GuiButton(17, PADDING, this.field_146295_m - 152, 180, 20, "Copiar cena anterior");
        field_146292_n.add(cenaButton);

        updateScrollBounds();

        // Carrega o frame atual nos campos
        if (sceneData.frames.isEmpty()) sceneData.frames.add(createDefaultFrame());
        loadFrameIntoFields();
        updatePanelButtons();
        // Reaberto de um arquivo: snapshot do estado recem-carregado (initGui re-roda a cada
        // retorno para esta tela).
        if (savedSnapshot == null && savedFileName != null)
        {
            // Store the fields before the snapshot, because storing trims the body and drops blank
            // ";" entries. An unchanged file then matches its snapshot instead of looking dirty.
            storeFieldsToFrame();
            savedSnapshot = buildSnapshot();
        }
    }

    // ================= layout responsivo do preview =================
    // A cena é desenhada numa área fixa de BASE_W x BASE_H (1920x1080).
    // O layout fica em coordenadas de base, e o transform abaixo
    // escala/centraliza essa área na tela.
    private static final int BASE_W = 1920;
    private static final int BASE_H = 1080;

    /**
     * The smaller ratio wins, so the 1920x1080 area always fits whole. Example: on a 500x270 GUI
     * the scale is 0.25 and offset x is (500 - 480) / 2 = 10.
     */
    private float getUiScale() { return Math.min(this.field_146294_l / (float)BASE_W, this.field_146295_m / (float)BASE_H); }
    private float getOffsetX() { return (this.field_146294_l - BASE_W * getUiScale()) / 2f; }
    private float getOffsetY() { return (this.field_146295_m - BASE_H * getUiScale()) / 2f; }
    private float toScreenX(float baseX) { return getOffsetX() + baseX * getUiScale(); }
    private float toScreenY(float baseY) { return getOffsetY() + baseY * getUiScale(); }
    private float toDesignX(float screenX) { return (screenX - getOffsetX()) / getUiScale(); }
    private float toDesignY(float screenY) { return (screenY - getOffsetY()) / getUiScale(); }
    /**
     * Mouse.getX is in display pixels. Example: display 1920 wide, GUI 480 wide, raw x 960 gives
     * 240.
     */
    private float getMouseX() { return Mouse.getX() * this.field_146294_l / (float)this.field_146297_k.field_71443_c; }
    /**
     * LWJGL counts y from the bottom, so it is flipped to the GUI's top-down axis.
     */
    private float getMouseY() { return this.field_146295_m - Mouse.getY() * this.field_146295_m / (float)this.field_146297_k.field_71440_d; }

    // Largura exibida de uma parte (512px base * escala).
    // A altura vem do aspecto real da imagem (vide getPartBounds).
    private float getLayerWidth(int part) { return 512f * scl[part]; }

    private DialogFrame createDefaultFrame()
    {
        DialogFrame f = new DialogFrame();
        f.body.x = 900;
        f.body.y = 60;
        f.body.scale = 0.45f;
        f.eyes.x = 900;
        f.eyes.y = 60;
        f.eyes.scale = 0.45f;
        f.mouth.x = 900;
        f.mouth.y = 300;
        f.mouth.scale = 0.45f;
        return f;
    }

    private void loadFrameIntoFields()
    {
        DialogFrame f = sceneData.frames.get(currentFrame);
        speakerEditor.setText(f.speaker);
        textEditor.setText(f.text);
        txtBody.func_146180_a(f.body.texture);
        txtEyes.func_146180_a(joinFrameNames(f.eyes));
        txtMouth.func_146180_a(joinFrameNames(f.mouth));
        posX[0] = f.body.x;  posY[0] = f.body.y;  scl[0] = f.body.scale;
        posX[1] = f.eyes.x;  posY[1] = f.eyes.y;  scl[1] = f.eyes.scale;
        posX[2] = f.mouth.x; posY[2] = f.mouth.y; scl[2] = f.mouth.scale;
        txtBodyScale.func_146180_a(formatScale(scl[0]));
        txtEyesScale.func_146180_a(formatScale(scl[1]));
        txtMouthScale.func_146180_a(formatScale(scl[2]));
        // Extras past MAX_EXTRAS are neither loaded nor written back by storeFieldsToFrame; they
        // stay in the list unchanged.
        for (int i = 0; i < f.layers.size() && i < MAX_EXTRAS; i++)
        {
            SpriteLayer l = f.layers.get(i);
            posX[FIXED_LAYERS + i] = l.x;
            posY[FIXED_LAYERS + i] = l.y;
            scl[FIXED_LAYERS + i] = l.scale;
        }
        // With 2 extras, parts 5 and up are cleared. A selection left over from a frame with more
        // extras would otherwise point at parts that no longer exist.
        for (int part = getPartCount(); part < sel.length; part++) sel[part] = false; // nao existe mais
        rebuildExtraFields();
        int choiceCount = f.choices == null ? 0 : f.choices.size();
        choicesButton.field_146126_j = choiceCount == 0 ? "Escolhas" : "Escolhas (" + choiceCount + ")";
    }

    // (Re)cria os campos de escala das partes extras (uma linha por parte) e reposiciona
    // o botao "+ Parte extra", a paleta e o campo do arquivo abaixo delas.
    private void rebuildExtraFields()
    {
        final int PADDING = 10;
        extrasTop = rowMouthY + 58;
        extraScaleFields.clear();
        for (int i = 0; i < getPartCount() - FIXED_LAYERS; i++)
        {
            GuiTextField f = new GuiTextField(this.field_146289_q, colScaleX, extrasTop + i * EXTRA_ROW_H, 44, 16);
            f.func_146180_a(formatScale(scl[FIXED_LAYERS + i]));
            extraScaleFields.add(f);
        }
        // Example with 2 extras: extrasTop 190, addPartY 234, paletteY 266, name field at 332,
        // content bottom 366. This replaces the paletteY set in initGui.
        addPartY = extrasTop + (getPartCount() - FIXED_LAYERS) * EXTRA_ROW_H;
        paletteY = addPartY + 32;
        // The name field is moved rather than recreated, so its text and focus are kept.
        txtSceneName.field_146209_f = PADDING;
        txtSceneName.field_146210_g = paletteY + 66;
        panelContentBottom = paletteY + 100;
        updateScrollBounds();
    }

    private String joinFrameNames(SpriteLayer layer)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layer.frames.size(); i++)
        {
            if (i > 0) sb.append(";");
            sb.append(layer.frames.get(i));
        }
        return sb.toString();
    }

    private void storeFieldsToFrame()
    {
        DialogFrame f = sceneData.frames.get(currentFrame);
        f.speaker = speakerEditor.getText();
        f.text    = textEditor.getText();
        f.body.texture = txtBody.func_146179_b().trim();
        f.body.x = posX[0];
        f.body.y = posY[0];
        f.body.scale = scl[0];
        f.eyes.frames.clear();
        // Example: "a.png; ;b.png" stores [a.png, b.png]. Blank entries are dropped and the old
        // list is replaced, not merged.
        for (String p : txtEyes.func_146179_b().split(";"))
        {
            String clean = p.trim();
            if (!clean.isEmpty()) f.eyes.frames.add(clean);
        }
        f.eyes.x = posX[1];
        f.eyes.y = posY[1];
        f.eyes.scale = scl[1];
        f.mouth.frames.clear();
        for (String p : txtMouth.func_146179_b().split(";"))
        {
            String clean = p.trim();
            if (!clean.isEmpty()) f.mouth.frames.add(clean);
        }
        f.mouth.x = posX[2];
        f.mouth.y = posY[2];
        f.mouth.scale = scl[2];
        for (int i = 0; i < f.layers.size() && i < MAX_EXTRAS; i++)
        {
            SpriteLayer l = f.layers.get(i);
            l.x = posX[FIXED_LAYERS + i];
            l.y = posY[FIXED_LAYERS + i];
            l.scale = scl[FIXED_LAYERS + i];
        }
    }

    // ================= botoes =================

    @Override
    protected void func_146284_a(GuiButton button)
    {
        // Save and Fechar do not return, but no later id check matches them.
        if (button.field_146127_k == 0) saveScene(false);
        if (button.field_146127_k == 1) requestExit();
        if (button.field_146127_k == 18)
        {
            painelOculto = !painelOculto;
            updatePanelButtons();
            return;
        }
        if (button.field_146127_k == 17)
        {
            // With Shift, the previous frame is copied into every frame from here to the end.
            copyPreviousFrame(func_146272_n());
            return;
        }
        if (button.field_146127_k == 16)
        {
            storeFieldsToFrame();
            returningFromChild = true;
            field_146297_k.func_147108_a(DialogEditScreen.create(this, sceneData));
            return;
        }
        if (button.field_146127_k == 15)
        {
            storeFieldsToFrame();
            returningFromChild = true; // volta ao editor sem destruir o frame carregado
            field_146297_k.func_147108_a(new DialogEditScreen(this, sceneData, currentFrame));
            return;
        }
        if (button.field_146127_k == 14)
        {
            showDialog = !showDialog;
            button.field_146126_j = showDialog ? "Ocultar caixa" : "Mostrar caixa";
            if (!showDialog) { speakerEditor.setFocused(false); textEditor.setFocused(false); }
        }

        // ---- Navegacao de frames: sempre sincroniza os campos antes de trocar ----
        if (button.field_146127_k == 10)
        {
            storeFieldsToFrame();
            if (currentFrame > 0) { currentFrame--; loadFrameIntoFields(); }
        }
        if (button.field_146127_k == 11)
        {
            storeFieldsToFrame();
            if (currentFrame < sceneData.frames.size() - 1) { currentFrame++; loadFrameIntoFields(); }
        }
        if (button.field_146127_k == 12)
        {
            storeFieldsToFrame();
            // The copy is appended at the end of the list, not after the current frame. The store
            // above makes it carry the edits still in the fields.
            sceneData.frames.add(cloneFrame(sceneData.frames.get(currentFrame)));
            currentFrame = sceneData.frames.size() - 1;
            loadFrameIntoFields();
        }
        if (button.field_146127_k == 13)
        {
            // A scene always keeps at least one frame.
            if (sceneData.frames.size() > 1)
            {
                // One-based number, for the message only.
                int removed = currentFrame + 1;
                sceneData.frames.remove(currentFrame);
                // Deleting the last frame selects the new last frame.
                if (currentFrame >= sceneData.frames.size()) currentFrame = sceneData.frames.size() - 1;
                clearSelection();
                loadFrameIntoFields();
                // Avisa: o frame so some do arquivo ao salvar.
                setStatusMessage("\u00a7eFrame " + removed + " apagado \u00a77(Fechar sem salvar desfaz)");
            }
            else
            {
                setStatusMessage("\u00a7cNao da para apagar o unico frame do dialogo.");
            }
        }
    }

    /** Botao "..." do body: abre o seletor de imagem na pasta da textura atual. */
    private void openBodyPicker()
    {
        storeFieldsToFrame();
        returningFromChild = true;
        field_146297_k.func_147108_a(new ImagePickerScreen(this, 0).setCurrentDir(getBodyTexture()));
    }

    /** Botao "..." de eyes/mouth/parte extra: abre o editor de animacao da parte. */
    private void openPartPicker(int part)
    {
        storeFieldsToFrame();
        DialogFrame f = sceneData.frames.get(currentFrame);
        // Part 2 edits the mouth and 3 and up edit an extra; any other part edits the eyes.
        SpriteLayer dest = part >= FIXED_LAYERS ? f.layers.get(part - FIXED_LAYERS)
                : (part == 2 ? f.mouth : f.eyes);
        returningFromChild = true;
        field_146297_k.func_147108_a(new AnimationEditScreen(this, part, dest));
    }

    /** "+ Parte extra": escolhe uma imagem; a parte nasce estatica, do tamanho real da imagem.
     *  A animacao vem depois pelo "..." da linha. */
    private void addExtraPart()
    {
        // Checked before leaving the editor, so the picker never opens for a frame that is already
        // full.
        if (currentLayers().size() >= MAX_EXTRAS)
        {
            setStatusMessage("\u00a7cLimite de " + MAX_EXTRAS + " partes extras por frame.");
            return;
        }
        storeFieldsToFrame();
        returningFromChild = true;
        // The listener holds this frame, so the new layer goes to the frame that was current when
        // the picker opened. On return, initGui reloads it without storing the old fields over it.
        final DialogFrame f = sceneData.frames.get(currentFrame);
        field_146297_k.func_147108_a(new ImagePickerScreen(this, 3,
                new ImagePickerScreen.Listener()
                {
                    @Override
                    public void onPicked(String path)
                    {
                        SpriteLayer layer = new SpriteLayer();
                        layer.frames.add(path);
                        layer.duration = -1; // imagem estatica — o "..." da linha abre a animacao
                        // Centralizada em (960, 300) da area base
                        layer.scale = measureTexture(path);
                        // Example: a 1024 px image gives scale 2.0, side 1024, x 960 - 512 = 448
                        // and y 300 - 512 = -212.
                        int side = Math.round(512f * layer.scale);
                        layer.x = 960 - side / 2;
                        layer.y = 300 - side / 2;
                        f.layers.add(layer);
                    }
                }).setCurrentDir(lastFrameTexture(f)));
    }

    /** Textura do body do frame atual. */
    public String getBodyTexture()
    {
        return sceneData.frames.get(currentFrame).body.texture;
    }

    /** Ultimo frame da ultima parte extra com imagens; senao a textura do body. */
    private static String lastFrameTexture(DialogFrame f)
    {
        for (int i = f.layers.size() - 1; i >= 0; i--)
        {
            List frames = f.layers.get(i).frames;
            if (!frames.isEmpty()) return (String) frames.get(frames.size() - 1);
        }
        return f.body.texture;
    }

    /** Apaga a parte extra do frame atual. */
    private void removeExtraPart(int i)
    {
        storeFieldsToFrame();
        // Positions are stored before the index shifts, and the reload then re-reads posX and posY
        // in the new order. The selection is cleared because its indices no longer match.
        if (i < 0 || i >= currentLayers().size()) return;
        currentLayers().remove(i);
        clearSelection();
        loadFrameIntoFields();
    }

    /** Sobe (dir=-1) / desce (dir=+1) a parte extra do frame atual na ordem da lista (z-order). */
    private void swapExtraParts(int i, int dir)
    {
        storeFieldsToFrame();
        int j = i + dir;
        if (i < 0 || j < 0 || i >= currentLayers().size() || j >= currentLayers().size()) return;
        // The list order is also the draw order, so a swap changes which part is drawn on top.
        Collections.swap(currentLayers(), i, j);
        clearSelection();
        loadFrameIntoFields();
    }

    /** Escala que renderiza o PNG do tamanho real: largura_px/512, arredondada a 4 casas.
     *  512 px = 1.0, 1024 px = 2.0. PNG inalcancavel cai no padrao 0.5; link sem largura = 1.0. */
    private float measureTexture(String path)
    {
        if (UrlImageCache.isUrl(path))
        {
            int w = UrlImageCache.getWidth(path);
            // A link with unknown width (0 or less) gets 1.0.
            return w > 0 ? Math.round((w / 512f) * 10000f) / 10000f : 1f;
        }
        InputStream in = null;
        try
        {
            in = this.field_146297_k.func_110442_L()
                    .func_110536_a(new ResourceLocation("vnmod", "textures/" + path)).func_110527_b();
            if (path.startsWith("vn/dm/")) // filtro linear para as imagens de vn/dm/
            {
                this.field_146297_k.func_110434_K().func_110577_a(new ResourceLocation("vnmod", "textures/" + path));
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            }
            BufferedImage img = ImageIO.read(in);
            if (img == null) return 0.5f;
            // Example: a 300 px wide image gives 0.5859375, rounded to 0.5859.
            return Math.round((img.getWidth() / 512f) * 10000f) / 10000f;
        }
        catch (Exception e)
        {
            return 0.5f;
        }
        finally
        {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
    }

    /** Rotulo da linha: pasta + nome da primeira imagem + " (N)" se for animacao. */
    private String extraPartLabel(int i)
    {
        SpriteLayer layer = currentLayers().get(i);
        if (layer.frames.isEmpty()) return "(vazia)";
        String first = layer.frames.get(0);
        int slash = first.lastIndexOf('/');
        // Example: "vn/hair/long.png" shows "hair/long". With no slash, both lookups give -1 and
        // the whole name is kept, so "x.png" shows "x".
        String name = first.substring(first.lastIndexOf('/', slash - 1) + 1); // ultima pasta + arquivo
        if (name.endsWith(".png")) name = name.substring(0, name.length() - 4);
        // A layer with 3 frames shows " (3)" after the name.
        return name + (layer.frames.size() > 1 ? " \u00a78(" + layer.frames.size() + ")" : "");
    }

    // partIndex: 1 = eyes, 2 = mouth, demais = body.
    public void setPartTexture(int partIndex, String path)
    {
        DialogFrame f = sceneData.frames.get(currentFrame);
        // Eyes and mouth gain one more animation frame; the body texture is replaced.
        if (partIndex == 1) f.eyes.frames.add(path);
        else if (partIndex == 2) f.mouth.frames.add(path);
        else f.body.texture = path;
    }

    // ================= cena anterior =================

    // Copia body/eyes/mouth/partes do frame anterior para o atual (ou ate o ultimo frame).
    private void copyPreviousFrame(boolean toEnd)
    {
        // The first frame has no previous frame; the button is also disabled there.
        if (currentFrame == 0) return;
        storeFieldsToFrame();
        DialogFrame prev = sceneData.frames.get(currentFrame - 1);
        // Every target frame copies from the same source, the frame just before the current one.
        // Speaker, text and choices are left alone.
        int last = toEnd ? sceneData.frames.size() - 1 : currentFrame;
        for (int i = currentFrame; i <= last; i++)
        {
            DialogFrame dest = sceneData.frames.get(i);
            copyPart(prev.body, dest.body);
            copyLayer(prev.eyes, dest.eyes);
            copyLayer(prev.mouth, dest.mouth);
            dest.layers.clear();
            // Each frame gets its own layer copies, so later edits in one frame never move parts
            // in another.
            for (SpriteLayer l : prev.layers)
            {
                SpriteLayer copy = new SpriteLayer();
                copyLayer(l, copy);
                dest.layers.add(copy);
            }
        }
        clearSelection(); // a seleção não vale para o conteúdo novo
        loadFrameIntoFields();
    }

    private DialogFrame cloneFrame(DialogFrame src)
    {
        // Choices are not copied onto the new frame here.
        DialogFrame f = new DialogFrame();
        f.speaker = src.speaker;
        f.text = src.text;
        copyPart(src.body, f.body);
        copyLayer(src.eyes, f.eyes);
        copyLayer(src.mouth, f.mouth);
        for (SpriteLayer l : src.layers)
        {
            SpriteLayer copy = new SpriteLayer();
            copyLayer(l, copy);
            f.layers.add(copy);
        }
        return f;
    }

    private void copyLayer(SpriteLayer from, SpriteLayer to)
    {
        // Copies into the target's own list, so the two layers never share one frame list.
        to.frames.clear();
        to.frames.addAll(from.frames);
        to.x = from.x;
        to.y = from.y;
        to.scale = from.scale;
        to.speed = from.speed;
        to.duration = from.duration;
        to.talk = from.talk;
        to.blink = from.blink;
    }

    private void copyPart(ImagePlacement from, ImagePlacement to)
    {
        to.texture = from.texture;
        to.x = from.x;
        to.y = from.y;
        to.scale = from.scale;
    }

    // ================= salvar =================

    private static final Gson SAVE_GSON = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();

    // .json na pasta do arquivo aberto (do browser).
    private String resolveSceneFile(String name)
    {
        // Example: folder "cap1" and "a.json" give "config/vnmod/cap1/a.json".
        return "config/vnmod/" + (sceneFolder.isEmpty() ? "" : sceneFolder + "/") + name;
    }

    // Caminho relativo a config/vnmod usado na requisicao de salvar (pasta + nome).
    private String sceneRelativePath(String name)
    {
        // Example: folder "cap1" and "a" give "cap1/a"; the root folder gives "a".
        return sceneFolder.isEmpty() ? name : sceneFolder + "/" + name;
    }

    private boolean saving = false; // save em andamento: bloqueia envio duplo


    private void saveScene(boolean andExit)
    {
        saveSceneInternal(false, andExit);
    }

    // Save via requisicao. overwrite: sobrescreve arquivo existente (resposta 2 pede confirmacao).
    private void saveSceneInternal(boolean overwrite, final boolean andExit)
    {
        // The flag is cleared only in the callback, so any number of clicks or Enter presses send
        // at most one request at a time.
        if (saving) return; // ja salvando: ignora cliques/Enter repetidos
        storeFieldsToFrame();

        final String fileName = sanitizeSceneName();
        final String nameNoExt = sceneName; // sanitize acima ja atualizou o campo
        String json = SAVE_GSON.toJson(sceneData);
        final String snap = buildSnapshot();
        saving = true;
        setStatusMessage("\u00a77Salvando...");

        // Sends the new path, the path of the file already on disk ("" if there is none), the
        // overwrite flag and the JSON.
        RequestSender.send(FileMessage.OP_SAVE, sceneRelativePath(nameNoExt),
                savedFileName == null ? "" : sceneRelativePath(savedFileName), overwrite, json,
                new RequestSender.Callback()
                {
                    @Override
                    public void onResult(int code, String error, String body)
                    {
                        saving = false;
                        // Remember whether this save was meant to exit. The overwrite modal passes
                        // it back through modalChoose, so "save and exit" still exits after
                        // confirming.
                        if (code == ResultMessage.EXISTS) // arquivo ja existe -> confirma sobrescrita
                        {
                            exitAfterSave = andExit;
                            modal = MODAL_OVERWRITE;
                            return;
                        }
                        if (code != ResultMessage.OK) // erro -> nao marca como salvo, deixa tentar de novo
                        {
                            setStatusMessage("\u00a7cNao salvou: " + error);
                            return;
                        }

                        // Renomeou: o .json anterior continua existindo.
                        String oldSaved = savedFileName;
                        savedFileName = nameNoExt;
                        savedSnapshot = snap;

                        String msg = "\u00a7aSalvo: \u00a7f" + resolveSceneFile(fileName);
                        if (oldSaved != null && !oldSaved.equals(nameNoExt))
                            msg += " \u00a77(" + oldSaved + ".json continua existindo)";
                        // A zero code with a non-empty error still counts as saved: the snapshot
                        // and file name are already updated, and only the message changes.
                        if (!error.isEmpty()) msg = "\u00a7eSalvo, mas com erro: \u00a7f" + error;
                        setStatusMessage(msg);
                        // Exit only if this editor is still the shown screen. A child screen
                        // opened while the request was pending stays open.
                        if (andExit && field_146297_k.field_71462_r == SceneEditorScreen.this) exitEditor();
                    }
                });
    }

    private void setStatusMessage(String txt)
    {
        statusMsg = txt;
        statusUntil = System.currentTimeMillis() + 4000L;
    }

    // ================= saida suja / modal =================

    // Estado normalizado: sceneData serializado + nome sanitizado, comparado com a snapshot salva.
    private String buildSnapshot()
    {
        // Including the sanitized name means a rename alone counts as a change. This call also
        // updates sceneName.
        return SAVE_GSON.toJson(sceneData) + "|" + sanitizeSceneName();
    }

    private boolean hasUnsavedChanges()
    {
        // Store first, so text typed but never stored still counts as a change.
        storeFieldsToFrame();
        return savedSnapshot == null || !savedSnapshot.equals(buildSnapshot());
    }

    private void requestExit()
    {
        if (hasUnsavedChanges()) modal = MODAL_EXIT;
        else exitEditor();
    }

    // Volta para o browser da pasta aberta.
    private void exitEditor()
    {
        field_146297_k.func_147108_a(new DialogBrowserScreen(sceneFolder));
    }

    // Textos dos botoes do modal aberto.
    private String[] modalOptions()
    {
        if (modal == MODAL_EXIT) return new String[] { "Salvar e sair", "Sair sem salvar", "Cancelar" };
        if (modal == MODAL_OVERWRITE) return new String[] { "Sobrescrever", "Cancelar" };
        return new String[0];
    }

    private static final int MODAL_W = 300, MODAL_H = 84, MODAL_BTN_H = 20;

    private int[] modalButtonBounds(int index)
    {
        String[] opts = modalOptions();
        int boxX = (this.field_146294_l - MODAL_W) / 2;
        int boxY = (this.field_146295_m - MODAL_H) / 2;
        int gap = 6;
        // Example: three options give (300 - 20 - 12) / 3 = 89 px each, at boxX + 10, + 105 and +
        // 200. Two options give 137 px each.
        int btnW = (MODAL_W - 20 - gap * (opts.length - 1)) / opts.length;
        int x = boxX + 10 + index * (btnW + gap);
        int y = boxY + MODAL_H - MODAL_BTN_H - 10;
        return new int[] { x, y, x + btnW, y + MODAL_BTN_H };
    }

    private void modalChoose(int button)
    {
        // Close the modal before acting, because the save started below may reopen it (as an
        // overwrite prompt) from its callback.
        int currentModal = modal;
        modal = MODAL_NONE;
        // Read and clear exitAfterSave first, so the flag never carries into a later, unrelated
        // save.
        boolean resume = exitAfterSave;
        exitAfterSave = false;
        if (currentModal == MODAL_EXIT)
        {
            if (button == 0) saveScene(true);   // salva e (no sucesso) sai
            else if (button == 1) exitEditor(); // sai sem salvar
        }
        else if (currentModal == MODAL_OVERWRITE && button == 0)
        {
            saveSceneInternal(true, resume);
        }
    }

    private void handleModalClick(int mx, int my)
    {
        String[] opts = modalOptions();
        for (int i = 0; i < opts.length; i++)
        {
            int[] b = modalButtonBounds(i);
            if (mx >= b[0] && mx <= b[2] && my >= b[1] && my <= b[3])
            {
                modalChoose(i);
                return;
            }
        }
    }

    private void drawModal(int mouseX, int mouseY)
    {
        func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0xAA000000); // escurece o fundo
        int boxX = (this.field_146294_l - MODAL_W) / 2;
        int boxY = (this.field_146295_m - MODAL_H) / 2;
        func_73734_a(boxX, boxY, boxX + MODAL_W, boxY + MODAL_H, 0xF0181818);
        drawBorder(boxX, boxY, boxX + MODAL_W, boxY + MODAL_H, 0xFFFFE066);

        String title;
        String sub;
        if (modal == MODAL_EXIT)
        {
            title = "\u00a7eExistem alteracoes nao salvas.";
            sub = "\u00a77O que deseja fazer?";
        }
        else
        {
            title = "\u00a7eJa existe " + resolveSceneFile(sanitizeSceneName());
            sub = "\u00a77Sobrescrever esse arquivo?";
        }
        func_73732_a(this.field_146289_q, title, this.field_146294_l / 2, boxY + 12, 0xFFFFFF);
        func_73732_a(this.field_146289_q, sub, this.field_146294_l / 2, boxY + 26, 0xFFFFFF);

        String[] opts = modalOptions();
        for (int i = 0; i < opts.length; i++)
        {
            int[] b = modalButtonBounds(i);
            boolean hover = mouseX >= b[0] && mouseX <= b[2] && mouseY >= b[1] && mouseY <= b[3];
            func_73734_a(b[0], b[1], b[2], b[3], hover ? 0xFF3A5A66 : 0xFF2A2A2A);
            drawBorder(b[0], b[1], b[2], b[3], i == 0 ? 0xFF55D7FF : 0x66FFFFFF);
            func_73732_a(this.field_146289_q, opts[i], (b[0] + b[2]) / 2, b[1] + 6, 0xFFFFFF);
        }
    }

    // sanitiza e devolve o nome final com .json; o nome sem extensao fica em sceneName.
    private String sanitizeSceneName()
    {
        String name = txtSceneName.func_146179_b().trim();
        if (name.toLowerCase().endsWith(".json")) name = name.substring(0, name.length() - 5);
        // Example: "Cena 1.JSON" becomes "Cena_1", saved as "Cena_1.json". A name that is empty
        // after trimming becomes "scene".
        String safe = name.replaceAll("[^A-Za-z0-9_\\-]", "_");
        if (safe.isEmpty()) safe = "scene";
        sceneName = safe;
        return safe + ".json";
    }

    // ================= selecao no preview =================

    // Selecao do editor. shift+clique = multi, arrasto na area vazia = marquee,
    // cantos = escala, setas = mover. Parte 0=body, 1=eyes, 2=mouth, 3.. = extras.
    private final boolean[] sel = new boolean[MAX_LAYERS];
    private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_RESIZE = 2, MODE_MARQUEE = 3;
    private int mode = MODE_NONE;
    private float dragStartBX, dragStartBY, anchorX, anchorY, baseGW, baseGH;
    private final int[] baseX = new int[MAX_LAYERS];
    private final int[] baseY = new int[MAX_LAYERS];
    private final float[] baseScale = new float[MAX_LAYERS];
    private int marqX0, marqY0, marqX1, marqY1;
    private static final int HANDLE = 5; // meio-tamanho do quadrado de alca

    private boolean isInDialogBox(int mouseX, int mouseY)
    {
        return mouseX >= boxLeft && mouseX <= boxRight && mouseY >= boxTop && mouseY <= boxBottom;
    }

    /** Clique na area do personagem: alca de escala (com selecao) > parte sob o cursor >
     *  caixa de selecao > marquee. shift+clique numa parte alterna a selecao dela. */
    private void handleCanvasPress(int mouseX, int mouseY)
    {
        boolean additive = func_146272_n();           // shift pressionado

        if (hasSelection())
        {
            int handle = hitResizeHandle(mouseX, mouseY);
            if (handle >= 0) { beginResize(handle); return; }
        }
        int hit = hitTestPart(mouseX, mouseY);
        if (hit >= 0)
        {
            // Shift+click only toggles the part and never starts a drag.
            if (additive) { sel[hit] = !sel[hit]; mode = MODE_NONE; return; }
            // Clicking an unselected part replaces the selection. Clicking one already selected
            // keeps the group, so the whole group moves.
            if (!sel[hit]) { clearSelection(); sel[hit] = true; }
            beginMove(mouseX, mouseY);
            return;
        }
        // Dragging empty space inside the selection box also moves the selection.
        if (isInSelectionRect(mouseX, mouseY)) { beginMove(mouseX, mouseY); return; }

        // Vazio: sem shift limpa a seleção; inicia o marquee.
        if (!additive) clearSelection();
        mode = MODE_MARQUEE; marqX0 = marqX1 = mouseX; marqY0 = marqY1 = mouseY;
    }

    private void beginMove(int mouseX, int mouseY)
    {
        mode = MODE_MOVE;
        dragStartBX = toDesignX(getMouseX()); dragStartBY = toDesignY(getMouseY());
        // Every part is recorded, not only the selected ones, so applyMove can use the same
        // indices.
        for (int i = 0; i < getPartCount(); i++) { baseX[i] = posX[i]; baseY[i] = posY[i]; }
    }

    private void beginResize(int handle)
    {
        float[] b = getSelectionBounds();
        if (b == null) return;
        mode = MODE_RESIZE;
        // ancora = canto OPOSTO ao agarrado; a escala segue a DISTANCIA da ancora ao cursor.
        anchorX = (handle == 1 || handle == 3) ? b[0] : b[2];
        anchorY = (handle == 2 || handle == 3) ? b[1] : b[3];
        // At least 1 keeps the factor below finite when the selection box has zero width or
        // height.
        baseGW = Math.max(1f, b[2] - b[0]); baseGH = Math.max(1f, b[3] - b[1]);
        for (int i = 0; i < getPartCount(); i++)
        {
            baseX[i] = posX[i]; baseY[i] = posY[i]; baseScale[i] = scl[i];
        }
    }

    private void applyMove()
    {
        // Uses the raw mouse position in fractional GUI units instead of the integer event
        // coordinates. The delta is measured from the press, so rounding never piles up.
        int dx = Math.round(toDesignX(getMouseX()) - dragStartBX);
        int dy = Math.round(toDesignY(getMouseY()) - dragStartBY);
        for (int i = 0; i < getPartCount(); i++)
        {
            if (!sel[i]) continue;
            posX[i] = baseX[i] + dx;
            posY[i] = baseY[i] + dy;
        }
    }

    private void applyResize()
    {
        float mx = toDesignX(getMouseX());
        float my = toDesignY(getMouseY());
        // Example: a box 200 wide anchored at x 100, dragged to x 400, gives fx 1.5. Abs means
        // dragging past the anchor grows the box again instead of mirroring it.
        float fx = Math.abs(mx - anchorX) / baseGW, fy = Math.abs(my - anchorY) / baseGH;
        float f = Math.max(fx, fy);                 // proporcional: maior eixo manda
        if (f < 0.05f) f = 0.05f;
        if (f > 10f) f = 10f;
        for (int i = 0; i < getPartCount(); i++)
        {
            if (!sel[i]) continue;
            setPartScale(i, baseScale[i] * f);
            // Positions scale about the anchor. A part at x 150 with anchor 100 and f 1.5 moves to
            // 100 + 50 * 1.5 = 175.
            posX[i] = Math.round(anchorX + (baseX[i] - anchorX) * f);
            posY[i] = Math.round(anchorY + (baseY[i] - anchorY) * f);
        }
    }

    private void finishMarquee()
    {
        // The marquee is kept in screen pixels and converted to base coordinates only here.
        float minX = toDesignX(Math.min(marqX0, marqX1)), maxX = toDesignX(Math.max(marqX0, marqX1));
        float minY = toDesignY(Math.min(marqY0, marqY1)), maxY = toDesignY(Math.max(marqY0, marqY1));
        // Basta sobreposição (não contenção); partes sem textura ficam de fora.
        for (int i = 0; i < getPartCount(); i++)
        {
            if (!partHasTexture(i)) continue;
            float[] partBounds = getPartBounds(i);
            // The loop only adds parts; clearing happened at the press, and only without Shift.
            if (partBounds[0] < maxX && partBounds[2] > minX
                    && partBounds[1] < maxY && partBounds[3] > minY) sel[i] = true;
        }
    }

    private boolean hasSelection()
    {
        for (int i = 0; i < getPartCount(); i++) if (sel[i]) return true;
        return false;
    }

    private void clearSelection() { Arrays.fill(sel, false); }

    /** Partes extras do frame atual. */
    private List<SpriteLayer> currentLayers()
    {
        return sceneData.frames.get(currentFrame).layers;
    }

    /** Numero de partes: as fixas (body/eyes/mouth) + as extras do frame atual (ate MAX_EXTRAS). */
    private int getPartCount()
    {
        return FIXED_LAYERS + Math.min(MAX_EXTRAS, currentLayers().size());
    }

    /** Bounding box da parte em base: largura 512*escala, altura pelo aspecto da textura. */
    private float[] getPartBounds(int part)
    {
        float w = getLayerWidth(part);
        // Height follows the texture's aspect, so the box matches the drawn quad rather than a
        // square.
        float h = w * UrlImageCache.getAspectRatio(getPartTexture(part));
        return new float[] { posX[part], posY[part], posX[part] + w, posY[part] + h };
    }

    /** Textura da parte no frame atual (primeiro frame); "" para parte vazia. */
    private String getPartTexture(int part)
    {
        if (part >= FIXED_LAYERS)
        {
            int i = part - FIXED_LAYERS;
            return i < currentLayers().size() && !currentLayers().get(i).frames.isEmpty()
                    ? currentLayers().get(i).frames.get(0) : "";
        }
        if (part == 2) return firstTextureOf(txtMouth.func_146179_b());
        if (part == 1) return firstTextureOf(txtEyes.func_146179_b());
        return txtBody.func_146179_b().trim();
    }

    /** Area dos botoes do topo (Ocultar painel / Ocultar caixa). */
    private boolean isInFloatingButtonArea(int mouseX, int mouseY)
    {
        // Covers both top toggles, from width - 190 to the right edge, at 6 to 24 px from the top.
        return mouseY >= 6 && mouseY <= 24 && mouseX >= field_146294_l - 190;
    }

    private int hitTestPart(int mouseX, int mouseY)
    {
        float lx = toDesignX(mouseX), ly = toDesignY(mouseY);
        // Ordem de teste: mouth, eyes, extras (da ultima para a primeira) e o body por ultimo.
        int count = getPartCount();
        int[] order = new int[count];
        int o = 0;
        // The test order is the reverse of drawPreview's draw order, so the topmost visible part
        // wins the click. count is 3 + extras, which these 2 + extras + 1 slots fill exactly.
        order[o++] = 2; order[o++] = 1; // mouth, eyes por cima do body
        for (int i = count - 1; i >= FIXED_LAYERS; i--) order[o++] = i;
        order[o] = 0; // body por ULTIMO

        for (int i : order)
        {
            if (!partHasTexture(i)) continue; // peca sem textura nao e clicavel
            float[] b = getPartBounds(i);
            if (lx >= b[0] && lx <= b[2] && ly >= b[1] && ly <= b[3]) return i;
        }
        return -1;
    }

    /** Bounding box uniao das partes selecionadas com textura: {minx, miny, maxx, maxy} em base. */
    private float[] getSelectionBounds()
    {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        boolean any = false;
        for (int i = 0; i < getPartCount(); i++)
        {
            // Selected parts without a texture don't count; null means there is no box, so callers
            // draw no handles.
            if (!sel[i] || !partHasTexture(i)) continue;
            float[] b = getPartBounds(i);
            minX = Math.min(minX, b[0]); minY = Math.min(minY, b[1]);
            maxX = Math.max(maxX, b[2]); maxY = Math.max(maxY, b[3]);
            any = true;
        }
        return any ? new float[] { minX, minY, maxX, maxY } : null;
    }

    /** Caixa de selecao em COORDENADAS DE TELA: {left, top, right, bottom} ou null. */
    private int[] getSelectionRect()
    {
        float[] b = getSelectionBounds();
        if (b == null) return null;
        return new int[] { Math.round(toScreenX(b[0])), Math.round(toScreenY(b[1])),
                Math.round(toScreenX(b[2])), Math.round(toScreenY(b[3])) };
    }

    /** Canto da caixa agarrado (0..3, = indice de ancora) ou -1. */
    private int hitResizeHandle(int mouseX, int mouseY)
    {
        int[] r = getSelectionRect();
        if (r == null) return -1;
        int[][] c = { { r[0], r[1] }, { r[2], r[1] }, { r[0], r[3] }, { r[2], r[3] } };
        for (int i = 0; i < 4; i++)
            if (Math.abs(mouseX - c[i][0]) <= HANDLE && Math.abs(mouseY - c[i][1]) <= HANDLE) return i;
        return -1;
    }

    private boolean isInSelectionRect(int mouseX, int mouseY)
    {
        int[] r = getSelectionRect();
        return r != null && mouseX >= r[0] && mouseX <= r[2] && mouseY >= r[1] && mouseY <= r[3];
    }

    private void setPartScale(int part, float value)
    {
        float rounded = Math.round(value * 10000f) / 10000f;
        scl[part] = rounded;
        GuiTextField f;
        if (part >= FIXED_LAYERS)
        {
            int i = part - FIXED_LAYERS;
            // The scale still changes; there is just no field to show it.
            if (i >= extraScaleFields.size()) return;
            f = extraScaleFields.get(i);
        }
        else f = part == 2 ? txtMouthScale : (part == 1 ? txtEyesScale : txtBodyScale);
        f.func_146180_a(formatScale(rounded));
    }

    /** Parte vazia (sem textura) nao pode ser selecionada nem arrastada. */
    private boolean partHasTexture(int part)
    {
        if (part >= FIXED_LAYERS)
        {
            int i = part - FIXED_LAYERS;
            return i < currentLayers().size() && !currentLayers().get(i).frames.isEmpty();
        }
        // For the fixed parts the panel text is read, not the frame, so a typed path is selectable
        // right away.
        if (part == 2) return !firstTextureOf(txtMouth.func_146179_b()).isEmpty();
        if (part == 1) return !firstTextureOf(txtEyes.func_146179_b()).isEmpty();
        return !txtBody.func_146179_b().trim().isEmpty();
    }

    private String formatScale(float value)
    {
        // Example: 0.45 gives "0.4500" and then "0.45"; 2.0 gives "2." and then "2.0". Locale.US
        // keeps the '.' that Float.parseFloat expects.
        String s = String.format(Locale.US, "%.4f", value).replaceAll("0+$", "");
        return s.endsWith(".") ? s + "0" : s;
    }

    // Roda do mouse: rola o painel se o cursor estiver sobre ele.
    @Override
    public void func_146274_d()
    {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        // The event x is in display pixels and is converted to GUI units before comparing it with
        // panelW.
        int mx = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        // Each wheel notch scrolls 16 px; rolling up (positive) moves the content back down.
        if (!painelOculto && mx < panelW) setScroll(panelScroll - Integer.signum(wheel) * 16);
    }

    // Release: solta a barrinha, finaliza o marquee e encerra qualquer arrasto de move/resize.
    @Override
    protected void func_146286_b(int mouseX, int mouseY, int whichButton)
    {
        super.func_146286_b(mouseX, mouseY, whichButton);
        // Only the left button ends a drag; releasing any other button keeps the current mode.
        if (whichButton == 0)
        {
            if (mode == MODE_MARQUEE) finishMarquee();
            mode = MODE_NONE;
            panelBarDrag = false;
        }
    }

    // Drag: marquee segue o cursor; move/resize recalculam da BASE travada no press (sem
    // drift de delta incremental). A barrinha de rolagem tambem segue o cursor.
    @Override
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick)
    {
        if (panelBarDrag)
        {
            int top = getScrollTop(), bottom = getScrollBottom();
            int[] bar = getScrollBarRect();
            int thumb = bar != null ? bar[1] - bar[0] : 20;
            int track = bottom - top - thumb;
            // Example: track 150 and grab offset 10; the cursor 85 below the top gives (85 - 10) /
            // 150 = half of panelMaxScroll. setScroll clamps the ends.
            if (track > 0) setScroll(Math.round((mouseY - panelBarGrab - top) / (float) track * panelMaxScroll));
            return;
        }
        if (mode == MODE_MOVE) applyMove();
        else if (mode == MODE_RESIZE) applyResize();
        else if (mode == MODE_MARQUEE) { marqX1 = mouseX; marqY1 = mouseY; }
    }

    // ================= clique =================

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton)
    {
        if (modal != MODAL_NONE)
        {
            if (mouseButton == 0) handleModalClick(mouseX, mouseY);
            return; // com o modal aberto, nada mais recebe o clique
        }

        int textBoxTop = showDialog ? boxTop : this.field_146295_m;

        // Canvas presses are taken only right of the panel, above the dialog box (the full height
        // while it is hidden) and outside the two top buttons.
        if (mouseButton == 0 && mouseX > getPanelOffset() && mouseY < textBoxTop && !isInFloatingButtonArea(mouseX, mouseY))
        {
            handleCanvasPress(mouseX, mouseY);
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);

        // Barrinha de rolagem (7px na borda direita do painel) e campos do painel.
        if (!painelOculto && mouseX < panelW)
        {
            int[] bar = getScrollBarRect();
            // Only the 7 px strip at the panel's right edge grabs the bar. Elsewhere only clicks
            // inside the scroll band reach the fields.
            if (mouseButton == 0 && bar != null && mouseX >= panelW - 7 && mouseY >= bar[0] && mouseY <= bar[1])
            {
                // pega a barrinha: arrasto a partir da distancia ate o topo do thumb
                panelBarDrag = true; panelBarGrab = mouseY - bar[0];
            }
            else if (mouseY >= getScrollTop() && mouseY <= getScrollBottom())
            {
            // The panel fields keep their unscrolled content coordinates and are only drawn
            // shifted up by panelScroll. Clicks are shifted down to match: with panelScroll 40, a
            // click at y 60 hits content y 100.
            int contentY = mouseY + panelScroll;
            txtBody.func_146192_a(mouseX, contentY, mouseButton);
            txtEyes.func_146192_a(mouseX, contentY, mouseButton);
            txtMouth.func_146192_a(mouseX, contentY, mouseButton);
            txtBodyScale.func_146192_a(mouseX, contentY, mouseButton);
            txtEyesScale.func_146192_a(mouseX, contentY, mouseButton);
            txtMouthScale.func_146192_a(mouseX, contentY, mouseButton);
            txtSceneName.func_146192_a(mouseX, contentY, mouseButton);
            for (GuiTextField f : extraScaleFields) f.func_146192_a(mouseX, contentY, mouseButton);
            if (mouseButton == 0 && !handlePickButtons(mouseX, contentY))
                handleExtraRowClick(mouseX, contentY);
            }
        }

        if (mouseButton == 0)
        {
            boolean inDialog = showDialog && isInDialogBox(mouseX, mouseY);
            if (inDialog)
            {
                // The top 24 px of the box belong to the speaker line (at boxTop + 9); below it is
                // the text (at boxTop + 26).
                boolean clickedSpeaker = mouseY < boxTop + 24;
                speakerEditor.setFocused(clickedSpeaker);
                textEditor.setFocused(!clickedSpeaker);
                speakerEditor.mouseClicked(mouseX, mouseY);
                textEditor.mouseClicked(mouseX, mouseY);
                // Focusing a dialog editor unfocuses all panel fields, so a key reaches only one
                // editor.
                unfocusFields();
            }
            else
            {
                speakerEditor.setFocused(false);
                textEditor.setFocused(false);
            }
        }
    }

    /** Clique no "..." das linhas body/eyes/mouth. */
    private boolean handlePickButtons(int mouseX, int mouseY)
    {
        if (mouseX < colPickX || mouseX > colPickX + 20) return false;
        if (isInRow(mouseY, rowBodyY)) { openBodyPicker(); return true; }
        if (isInRow(mouseY, rowEyesY)) { openPartPicker(1); return true; }
        if (isInRow(mouseY, rowMouthY)) { openPartPicker(2); return true; }
        return false;
    }

    private int getGuiScale()
    {
        return new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d)
                .func_78325_e();
    }

    // Geometria da linha dos extras: [nome de arquivo]  ↑  ↓  x  ...
    private int getDeleteButtonX() { return colPickX - 18; }
    private int getMoveUpButtonX() { return colPickX - 50; }
    private int getMoveDownButtonX() { return colPickX - 34; }

    /** Clique em uma linha de extra: ...  x  ↑  ↓, corpo da linha (seleciona a peça) ou "+ Parte extra". */
    private boolean handleExtraRowClick(int mouseX, int mouseY)
    {
        for (int i = 0; i < getPartCount() - FIXED_LAYERS; i++)
        {
            if (!isInRow(mouseY, extrasTop + i * EXTRA_ROW_H)) continue;
            if (mouseX >= colPickX && mouseX <= colPickX + 20) { openPartPicker(FIXED_LAYERS + i); return true; }
            if (mouseX >= getDeleteButtonX() && mouseX <= getDeleteButtonX() + 14)  { removeExtraPart(i); return true; }
            if (mouseX >= getMoveUpButtonX() && mouseX <= getMoveUpButtonX() + 14) { swapExtraParts(i, -1); return true; }
            if (mouseX >= getMoveDownButtonX() && mouseX <= getMoveDownButtonX() + 14) { swapExtraParts(i, 1); return true; }
            // Row layout: up at colPickX - 50, down at -34, delete at -18, each 14 px wide. Any
            // click further left selects the part.
            if (mouseX < getMoveUpButtonX()) { clearSelection(); sel[FIXED_LAYERS + i] = true; return true; } // resto da linha: seleciona a peça
        }
        if (mouseY < addPartY || mouseY > addPartY + 18) return false;
        if (mouseX >= 10 && mouseX <= 120) { addExtraPart(); return true; }
        return false;
    }

    private boolean isInRow(int mouseY, int rowY)
    {
        // The band runs from 2 above to 18 below the row, matching the drawn field and buttons.
        return mouseY >= rowY - 2 && mouseY <= rowY + 18;
    }

    // ================= teclado =================

    @Override
    protected void func_73869_a(char typedChar, int keyCode)
    {
        if (modal != MODAL_NONE)
        {
            // Esc only closes the modal; it never exits the editor from here.
            if (keyCode == Keyboard.KEY_ESCAPE) { modal = MODAL_NONE; exitAfterSave = false; } // Esc cancela
            else if (keyCode == Keyboard.KEY_RETURN) modalChoose(0); // Enter = primeira opcao
            return; // modal engole as teclas
        }

        // Esc = fechar o editor
        if (keyCode == Keyboard.KEY_ESCAPE)
        {
            requestExit();
            return;
        }

        // F1 = toggle painel esquerdo
        if (keyCode == Keyboard.KEY_F1)
        {
            painelOculto = !painelOculto;
            updatePanelButtons();
            return;
        }

        // Tenta nos editores de texto primeiro
        if (speakerEditor.keyTyped(typedChar, keyCode)) return;
        if (textEditor.keyTyped(typedChar, keyCode))    return;

        // Setas movem as partes selecionadas quando nenhum campo do painel esta em digitacao.
        if (!anyFieldFocused())
        {
            // Arrow keys move parts only when no panel field has focus, so the cursor still moves
            // inside a focused field.
            if (hasSelection() && nudgeSelection(keyCode)) return;
        }

        // Painel oculto = campos nao recebem digitacao
        if (painelOculto) return;

        // Apenas o campo focado reage (os outros devolvem imediatamente)
        txtBody.func_146201_a(typedChar, keyCode);
        txtEyes.func_146201_a(typedChar, keyCode);
        txtMouth.func_146201_a(typedChar, keyCode);
        txtSceneName.func_146201_a(typedChar, keyCode);

        typeIntoScaleField(txtBodyScale, 0, typedChar, keyCode);
        typeIntoScaleField(txtEyesScale, 1, typedChar, keyCode);
        typeIntoScaleField(txtMouthScale, 2, typedChar, keyCode);
        for (int i = 0; i < extraScaleFields.size(); i++)
            // digitar na escala ja redimensiona a parte ao vivo
            typeIntoScaleField(extraScaleFields.get(i), FIXED_LAYERS + i, typedChar, keyCode);
    }

    private void typeIntoScaleField(GuiTextField field, int part, char typedChar, int keyCode)
    {
        if (!field.func_146206_l()) return;
        field.func_146201_a(typedChar, keyCode);
        // Text that does not parse, or is zero or negative, keeps the previous scale. "0." and
        // "-1" change nothing; "1.5" applies at once.
        float v = parseFloatOr(field.func_146179_b(), -1f);
        if (v > 0f) scl[part] = v;
    }

    /** Algum campo de TEXTO do painel está em digitação (incluindo as escalas das partes). */
    private boolean anyFieldFocused()
    {
        return txtBody.func_146206_l() || txtEyes.func_146206_l() || txtMouth.func_146206_l()
                || txtBodyScale.func_146206_l() || txtEyesScale.func_146206_l() || txtMouthScale.func_146206_l()
                || txtSceneName.func_146206_l() || anyExtraFieldFocused();
    }

    private boolean anyExtraFieldFocused()
    {
        for (GuiTextField f : extraScaleFields) if (f.func_146206_l()) return true;
        return false;
    }

    /** move a selecao com as setas: 1px por toque, 10px com shift. */
    private boolean nudgeSelection(int keyCode)
    {
        int dx = 0, dy = 0;
        int step = func_146272_n() ? 10 : 1; // shift para incremento de dezena
        if (keyCode == Keyboard.KEY_LEFT) dx = -step;          // esq
        else if (keyCode == Keyboard.KEY_RIGHT) dx = step;      // dir
        else if (keyCode == Keyboard.KEY_UP) dy = -step;     // cima
        else if (keyCode == Keyboard.KEY_DOWN) dy = step;      // baixo
        else return false;
        for (int i = 0; i < getPartCount(); i++)
        {
            if (!sel[i]) continue;
            posX[i] += dx;
            posY[i] += dy;
        }
        return true;
    }

    // ================= desenho =================

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        func_146276_q_();

        // Copiar cena anterior: so a partir do segundo frame; com shift copia ate o fim.
        if (cenaButton != null) { cenaButton.field_146124_l = currentFrame > 0; cenaButton.field_146126_j = func_146272_n() ? "Cena anterior ate o fim" : "Copiar cena anterior"; }
        drawPreview();

        if (!painelOculto)
        {
            func_73734_a(0, 0, panelW, this.field_146295_m, 0xCC111111);
            drawPanel(mouseX, mouseY);
        }
        field_146289_q.func_78276_b("Frame " + (currentFrame + 1) + "/" + sceneData.frames.size(), 10, this.field_146295_m - 15, 0xFFFFFF);

        // Desenha os botoes do GuiScreen
        super.func_73863_a(mouseX, mouseY, partialTicks);

        if (statusMsg != null && System.currentTimeMillis() < statusUntil)
        {
            int w = field_146289_q.func_78256_a(statusMsg);
            // Placed right of the panel's normal width, even while the panel is hidden.
            int bx = panelW + 16;
            func_73734_a(bx - 4, 6, bx + w + 4, 20, 0xDD000000);
            field_146289_q.func_78261_a(statusMsg, bx, 9, 0xFFFFFF);
        }

        // Drawn last so it covers the buttons and the status line.
        if (modal != MODAL_NONE) drawModal(mouseX, mouseY);
    }

    // ---------- Desenho do painel esquerdo ----------

    private void drawPanel(int mouseX, int mouseY)
    {
        final int PADDING = 10;

        // Drawn before the scissor and the scroll shift, so the title never scrolls.
        drawLabel("\u00A7fVN Editor", PADDING, 14);

        // ---- Area de rolagem: scissor (pixels fisicos = pixels da GUI * fator de escala) ----
        int gs = getGuiScale();
        int top = getScrollTop(), bot = getScrollBottom();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor works in display pixels with the origin at the bottom. With gui scale 2,
        // display height 480 and bot 84, the box starts at y 480 - 168 = 312 and is (84 - 28) * 2
        // = 112 pixels tall.
        GL11.glScissor(0, this.field_146297_k.field_71440_d - bot * gs, panelW * gs, (bot - top) * gs);
        GL11.glPushMatrix();
        GL11.glTranslatef(0f, -panelScroll, 0f);
        // Only y is shifted for hover tests; x is the same in screen and content space.
        int mY = mouseY + panelScroll; // hover coords pra dentro da faixa rolada

        // ---- Body ----
        drawLabel("\u00A77Body", PADDING, rowBodyY - 11);
        drawLabel("\u00A77Esc", colScaleX, rowBodyY - 11);
        txtBody.func_146194_f();
        txtBodyScale.func_146194_f();
        drawPickButton(rowBodyY, mouseX, mY);

        // ---- Eyes ----
        drawLabel("\u00A77Eyes  \u00A78(\"...\" = animacao)", PADDING, rowEyesY - 11);
        drawLabel("\u00A77Esc", colScaleX, rowEyesY - 11);
        txtEyes.func_146194_f();
        txtEyesScale.func_146194_f();
        drawPickButton(rowEyesY, mouseX, mY);

        // ---- Mouth ----
        drawLabel("\u00A77Mouth \u00A78(\"...\" = animacao)", PADDING, rowMouthY - 11);
        drawLabel("\u00A77Esc", colScaleX, rowMouthY - 11);
        txtMouth.func_146194_f();
        txtMouthScale.func_146194_f();
        drawPickButton(rowMouthY, mouseX, mY);

        // ---- Partes extras: uma linha por parte = [arquivo] ↑ ↓ x ... + campo de escala ----
        drawLabel("\u00A77Partes extras \u00A78(cabelo, braco, 2o personagem...)", PADDING, extrasTop - 12);
        for (int i = 0; i < getPartCount() - FIXED_LAYERS; i++)
        {
            int rowY = extrasTop + i * EXTRA_ROW_H;
            boolean selected = sel[FIXED_LAYERS + i];
            func_73734_a(PADDING, rowY - 2, getMoveUpButtonX() - 2,
                    rowY + 18, selected ? 0xFF2C4A5A : 0xFF1E1E1E); // destaque da selecao
            String label = field_146289_q.func_78269_a(extraPartLabel(i), getMoveUpButtonX() - PADDING - 8);
            field_146289_q.func_78276_b("\u00A7f" + label, PADDING + 3, rowY + 3, 0xFFFFFF);
            drawSmallButton(getMoveUpButtonX(), rowY, "\u2191", mouseX, mY);
            drawSmallButton(getMoveDownButtonX(), rowY, "\u2193", mouseX, mY);
            drawSmallButton(getDeleteButtonX(), rowY, "\u00A7cx", mouseX, mY);
            drawPickButton(rowY, mouseX, mY);
            extraScaleFields.get(i).func_146194_f();
        }
        boolean addHover = mouseX >= PADDING && mouseX <= PADDING + 110 && mY >= addPartY && mY <= addPartY + 18;
        func_73734_a(PADDING, addPartY, PADDING + 110, addPartY + 18, addHover ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(this.field_146289_q, "+ Parte extra", PADDING + 55, addPartY + 5, 0xFFFFFF);

        drawLabel("\u00A77Cores:", PADDING, paletteY);
        drawLabel("\u00a70\u25a0\u00a71\u25a0\u00a72\u25a0\u00a73\u25a0\u00a74\u25a0\u00a75\u25a0\u00a76\u25a0\u00a77\u25a0", PADDING, paletteY + 12);
        drawLabel("\u00a78\u25a0\u00a79\u25a0\u00a7a\u25a0\u00a7b\u25a0\u00a7c\u25a0\u00a7d\u25a0\u00a7e\u25a0\u00a7f\u25a0", PADDING, paletteY + 24);
        drawLabel("\u00A77use \u00A7e&0\u00A77-\u00A7ef \u00A78| \u00A7eEnter\u00A77 quebra linha", PADDING, paletteY + 38);
        drawLabel("\u00A77Arquivo \u00A78(em config/vnmod/):", PADDING, paletteY + 54);
        txtSceneName.func_146194_f();

        // Dica conforme haja selecao ou nao.
        drawLabel(!hasSelection() ? "\u00A78arraste p/ marcar varias \u00A78(shift+clique soma)"
                : "\u00A77setas: \u00A7fmover \u00A78(shift=10px) \u00A78| \u00A77cantos: \u00A7fescala", PADDING, paletteY + 88);

        GL11.glPopMatrix();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        drawPanelScrollbar(mouseY);
    }

    private void drawSmallButton(int x, int y, String label, int mouseX, int mouseY)
    {
        boolean hover = mouseX >= x && mouseX <= x + 14 && mouseY >= y - 2 && mouseY <= y + 18;
        func_73734_a(x, y - 2, x + 14, y + 18, hover ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(this.field_146289_q, label, x + 7, y + 3, 0xFFFFFF);
    }

    /** Botao "..." de imagem, alinhado verticalmente com o campo da linha. */
    private void drawPickButton(int rowY, int mouseX, int mouseY)
    {
        boolean hover = mouseX >= colPickX && mouseX <= colPickX + 20 && mouseY >= rowY - 2 && mouseY <= rowY + 18;
        func_73734_a(colPickX, rowY - 2, colPickX + 20, rowY + 18, hover ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(this.field_146289_q, "...", colPickX + 10, rowY + 2, 0xFFFFFF);
    }

    // ================= rolagem do painel =================

    // Faixa rolada: do topo ate acima dos botoes de baixo do painel.
    private int getScrollTop() { return 28; }
    /**
     * 156 leaves room for the "Copiar cena anterior" button at height - 152 and the buttons below
     * it.
     */
    private int getScrollBottom() { return this.field_146295_m - 156; }

    private void updateScrollBounds()
    {
        // Example: content bottom 366 and scroll bottom 300 allow up to 66 px of scroll. If the
        // content fits, this is 0 and no bar is shown.
        panelMaxScroll = Math.max(0, panelContentBottom - getScrollBottom());
        setScroll(panelScroll);
    }

    private void setScroll(int value)
    {
        panelScroll = value < 0 ? 0 : (value > panelMaxScroll ? panelMaxScroll : value);
    }

    /** Barrinha de rolagem (thumb): null quando o conteudo cabe sem rolar. */
    private int[] getScrollBarRect()
    {
        if (panelMaxScroll <= 0) return null;
        int top = getScrollTop(), trackH = getScrollBottom() - top;
        // Example: track 200 and max scroll 100 give a thumb of 200 * 200 / 300 = 133 px, never
        // less than 20. At scroll 50 it sits at 28 + 34 = 62.
        int thumbH = Math.max(20, trackH * trackH / (trackH + panelMaxScroll));
        int thumbY = top + Math.round(panelScroll / (float) panelMaxScroll * (trackH - thumbH));
        return new int[] { thumbY, thumbY + thumbH };
    }

    private void drawPanelScrollbar(int mouseY)
    {
        int[] bar = getScrollBarRect();
        if (bar == null) return;
        int x = panelW - 6;
        func_73734_a(x, getScrollTop(), panelW - 1, getScrollBottom(), 0x55000000);
        boolean hover = mouseY >= bar[0] && mouseY <= bar[1];
        func_73734_a(x, bar[0], panelW - 1, bar[1], (panelBarDrag || hover) ? 0xFF55D7FF : 0xFF888888);
    }

    // ---------- Preview do personagem (body + eyes + mouth) ----------

    private void drawPreview()
    {
        float uiScale = getUiScale();
        GL11.glPushMatrix();
        GL11.glTranslatef(getOffsetX(), getOffsetY(), 0f);
        GL11.glScalef(uiScale, uiScale, 1f);

        // Draw order: body, extras in list order, then eyes and mouth on top; hitTestPart checks
        // in the reverse order.
        drawTextureAt(txtBody.func_146179_b(), posX[0], posY[0], scl[0]);
        // Partes extras do frame, na ordem da lista; parte sem frames nao desenha.
        for (int i = FIXED_LAYERS; i < getPartCount(); i++)
        {
            SpriteLayer l = currentLayers().get(i - FIXED_LAYERS);
            if (!l.frames.isEmpty())
                drawTextureAt(l.frames.get(0), posX[i], posY[i], scl[i]);
        }
        // Primeiro frame de eyes/mouth como preview
        String eyesFrame = firstTextureOf(txtEyes.func_146179_b());
        if (!eyesFrame.isEmpty())
            drawTextureAt(eyesFrame, posX[1], posY[1], scl[1]);
        String mouthFrame = firstTextureOf(txtMouth.func_146179_b());
        if (!mouthFrame.isEmpty())
            drawTextureAt(mouthFrame, posX[2], posY[2], scl[2]);

        GL11.glPopMatrix();

        // Linhas-guia do centro SEMPRE visiveis; alcas + caixa so na selecao atual
        drawGuides();
        drawSelection();

        if (showDialog)
        {
            drawDialog();
            drawChoiceList();
        }
    }

    /** Guias tracejadas do centro da area base (960x540). */
    private void drawGuides()
    {
        int cx = Math.round(toScreenX(960f)), cy = Math.round(toScreenY(540f));
        int lineStart = Math.round(toScreenX(0f));
        int lineEnd = Math.round(toScreenX(BASE_W));
        int top = Math.round(toScreenY(0f));
        int bottom = Math.round(toScreenY(BASE_H));
        int guide = 0x66FFFFFF; // branco translucido, discreto
        // Dashes 4 px long with 4 px gaps, through the base centre (960, 540), clipped to the base
        // area.
        for (int x = lineStart; x < lineEnd; x += 8) func_73734_a(x, cy, Math.min(x + 4, lineEnd), cy + 1, guide);
        for (int y = top; y < bottom; y += 8) func_73734_a(cx, y, cx + 1, Math.min(y + 4, bottom), guide);
    }

    /** Bbox e cruz central de cada selecionada + caixa da seleção com alças + marquee. */
    private void drawSelection()
    {
        for (int i = 0; i < getPartCount(); i++)
        {
            if (!sel[i] || !partHasTexture(i)) continue;
            float[] pb = getPartBounds(i); // retangulo do aspecto real da textura
            drawRectOutline(Math.round(toScreenX(pb[0])), Math.round(toScreenY(pb[1])),
                    Math.round(toScreenX(pb[2])), Math.round(toScreenY(pb[3])), 0x9955D7FF);
            int acx = Math.round(toScreenX((pb[0] + pb[2]) / 2)), acy = Math.round(toScreenY((pb[1] + pb[3]) / 2));
            func_73734_a(acx - 7, acy, acx + 8, acy + 1, 0xFFFFE066);
            func_73734_a(acx, acy - 7, acx + 1, acy + 8, 0xFFFFE066);
        }
        int[] r = getSelectionRect();
        if (r != null) // caixa unica + 4 alcas (arraste = escala proporcional)
        {
            drawRectOutline(r[0], r[1], r[2], r[3], 0xFF55D7FF);
            drawResizeHandle(r[0], r[1]); drawResizeHandle(r[2], r[1]);
            drawResizeHandle(r[0], r[3]); drawResizeHandle(r[2], r[3]);
        }
        if (mode == MODE_MARQUEE)
        {
            int x0 = Math.min(marqX0, marqX1), x1 = Math.max(marqX0, marqX1);
            int y0 = Math.min(marqY0, marqY1), y1 = Math.max(marqY0, marqY1);
            func_73734_a(x0, y0, x1, y1, 0x2255D7FF);
            drawRectOutline(x0, y0, x1, y1, 0xAA55D7FF);
        }
    }

    private void drawRectOutline(int x0, int y0, int x1, int y1, int color)
    {
        func_73734_a(x0, y0, x1, y0 + 1, color); func_73734_a(x0, y1 - 1, x1, y1, color);
        func_73734_a(x0, y0, x0 + 1, y1, color); func_73734_a(x1 - 1, y0, x1, y1, color);
    }

    private void drawResizeHandle(int cx, int cy)
    {
        func_73734_a(cx - HANDLE, cy - HANDLE, cx + HANDLE, cy + HANDLE, 0xFF55D7FF);
        func_73734_a(cx - HANDLE + 1, cy - HANDLE + 1, cx + HANDLE - 1, cy + HANDLE - 1, 0xFF0A2A33);
    }

    // ---------- Caixa de dialogo ----------

    private void drawDialog()
    {
        func_73734_a(boxLeft, boxTop, boxRight, boxBottom, 0xCC000000);
        // Borda amarela quando um dos campos esta focado (feedback visual)
        boolean focused = speakerEditor.isFocused() || textEditor.isFocused();
        drawBorder(boxLeft, boxTop, boxRight, boxBottom, focused ? 0xFFFFE066 : 0x44FFFFFF);

        speakerEditor.draw();
        textEditor.draw();

    }

    /** Escolhas do frame, empilhadas acima da caixa de dialogo (entre 2 e 9 linhas visiveis). */
    private void drawChoiceList()
    {
        List<Choice> cs = sceneData.frames.get(currentFrame).choices;
        if (cs == null || cs.isEmpty()) return;
        int left = getPanelOffset() + 16;
        int rowW = Math.max(140, Math.min(260, (this.field_146294_l - left) * 30 / 100));
        int x = left + 4;
        // Rows that fit above the box, kept between 2 and 9 and never more than there are choices.
        // Example: boxTop 200 gives (200 - 48) / 22 = 6.
        int visible = Math.min(Math.max(2, Math.min(9, (boxTop - 8 - 16 - 24) / 22)), cs.size());
        for (int i = 0; i < visible; i++)
        {
            // Rows stack upward, so the last visible row ends 8 px above the box.
            int y = boxTop - 8 - (visible - i) * 22 + 4;
            func_73734_a(x, y, x + rowW, y + 18, 0xCC000000);
            func_73734_a(x, y, x + 2, y + 18, 0x66FFFFFF);
            func_73734_a(x, y + 17, x + rowW, y + 18, 0x66FFFFFF);
            String line = "\u00A77" + (i + 1) + ". \u00A7f" + translateColorCodes(cs.get(i).text);
            this.field_146289_q.func_78261_a(this.field_146289_q.func_78269_a(line, rowW - 12), x + 7, y + 5, 0xFFFFFF);
        }
        if (cs.size() > visible)
        {
            func_73731_b(this.field_146289_q, "\u00A77\u25bc +" + (cs.size() - visible) + " (rolam no jogo)", x + 4,
                    boxTop - 8 - visible * 22 - 8, 0xFFFFFF);
        }
    }

    private void drawBorder(int x0, int y0, int x1, int y1, int color)
    {
        func_73734_a(x0, y0, x1, y0 + 1, color);
        func_73734_a(x0, y1 - 1, x1, y1, color);
        func_73734_a(x0, y0, x0 + 1, y1, color);
        func_73734_a(x1 - 1, y0, x1, y1, color);
    }

    // ---------- Helpers ----------

    /** Resolve codigos de cor &c, &l etc para o formato de secao §. */
    private String translateColorCodes(String s)
    {
        if (s == null) return "";
        // Every '&' becomes '§', including one not followed by a code.
        return s.replace('&', '\u00A7');
    }

    /** Pega o primeiro frame de uma lista separada por ";". */
    private String firstTextureOf(String list)
    {
        if (list == null) return "";
        // Example: "a.png;b.png" gives "a.png". A list starting with ";" gives "", so the part
        // counts as having no texture.
        String[] parts = list.split(";");
        return parts.length > 0 ? parts[0].trim() : "";
    }

    private void drawTextureAt(String texturePath, int x, int y, float scale)
    {
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0f);
        GL11.glScalef(scale, scale, 1f);
        drawTexture(texturePath);
        GL11.glPopMatrix();
    }

    private void drawTexture(String texturePath)
    {
        if (texturePath == null) return;
        String cleanPath = texturePath.trim();
        if (cleanPath.isEmpty()) return;

        try
        {
            // Imagem local ou link http(s); enquanto o link nao carrega mostra o estado.
            if (!UrlImageCache.bindImage(cleanPath))
            {
                String err = UrlImageCache.getError(cleanPath);
                // The status text is drawn inside the part's own translate and scale, at its
                // origin.
                this.field_146289_q.func_78276_b(err != null ? "LINK " + err : "baixando...", 20, 20,
                        err != null ? 0xFF5555 : 0xAAAAAA);
                return;
            }
            GL11.glColor4f(1f, 1f, 1f, 1f);
            Tessellator t = Tessellator.field_78398_a;
            t.func_78382_b();
            // Largura base 512; altura pelo aspecto da imagem.
            float h = 512f * UrlImageCache.getAspectRatio(cleanPath);
            t.func_78374_a(0.0,   h,   0.0,   0.0, 1.0);
            t.func_78374_a(512.0, h,   0.0,   1.0, 1.0);
            t.func_78374_a(512.0, 0.0, 0.0,   1.0, 0.0);
            t.func_78374_a(0.0,   0.0, 0.0,   0.0, 0.0);
            t.func_78381_a();
        }
        catch (Exception e)
        {
            this.field_146289_q.func_78276_b("TEXTURE ERROR", 230, 20, 0xFF0000);
        }
    }

    private void unfocusFields()
    {
        txtBody.func_146195_b(false);
        txtEyes.func_146195_b(false);
        txtMouth.func_146195_b(false);
        txtBodyScale.func_146195_b(false);
        txtEyesScale.func_146195_b(false);
        txtMouthScale.func_146195_b(false);
        txtSceneName.func_146195_b(false);
        for (GuiTextField f : extraScaleFields) f.func_146195_b(false);
    }

    private void drawLabel(String text, int x, int y)
    {
        this.field_146289_q.func_78276_b(text, x, y, 0xFFFFFF);
    }

    private float parseFloatOr(String s, float fallback)
    {
        try
        {
            return Float.parseFloat(s);
        }
        catch (Exception e)
        {
            return fallback;
        }
    }

    // ---------- Visibilidade do painel esquerdo ----------

    private void updatePanelButtons()
    {
        for (Object o : field_146292_n)
        {
            GuiButton b = (GuiButton) o;
            if (b.field_146127_k == 18) b.field_146126_j = painelOculto ? "Mostrar painel" : "Ocultar painel";
            else if (b.field_146127_k != 14) b.field_146125_m = !painelOculto; // botao da caixa fica sempre visivel
        }

        if (painelOculto) unfocusFields();
        // The dialog box grows left into the panel's space when the panel is hidden.
        relayoutDialog();
    }

    private void relayoutDialog()
    {
        boxLeft = getPanelOffset() + 16;
        int editorLeft = boxLeft + 10;
        int editorWidth = boxRight - boxLeft - 20;
        speakerEditor.setPosition(editorLeft, boxTop + 9, editorWidth);
        textEditor.setPosition(editorLeft, boxTop + 26, editorWidth);
    }

    private int getPanelOffset()
    {
        return painelOculto ? 0 : panelW;
    }

    @Override
    public boolean func_73868_f()
    {
        return false;
    }

    @Override
    public void func_146281_b()
    {
        Keyboard.enableRepeatEvents(false);
    }
}
