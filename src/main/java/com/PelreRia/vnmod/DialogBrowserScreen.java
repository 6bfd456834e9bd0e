package com.PelreRia.vnmod;

import com.PelreRia.vnmod.messages.FileMessage;
import com.PelreRia.vnmod.messages.ResultMessage;
import com.google.gson.Gson;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Navigates files and folders under config/vnmod/. Each .json row has a clone button that
 * asks for the destination path before copying, and a delete button that asks for confirmation.
 *
 * Search box: while it has text, the listing is a search from the active folder. When it's empty
 * we fall back to the regular listing. Any click on a file still OPENS it in the editor — the copy is
 * always done through the clone button, never the default click action.
 */
@SideOnly(Side.CLIENT)
public class DialogBrowserScreen extends GuiScreen {

    public interface PickListener {
        // Called with a path like "base/exemplo" (never with the .json suffix).
        void onPick(String path);
    }

    private static class Entry {
        /**
         * 0 = the ".." parent row, 1 = folder, 2 = .json file.
         */
        final int type;
        final String label; // name shown on screen
        final String payload; // folder: path to open; file: file name (with .json)
        Entry(int type, String label, String payload) {
            this.type = type;
            this.label = label;
            this.payload = payload;
        }
    }

    private String currentFolder;
    private final List<Entry> entries = new ArrayList<>();

    // scroll/constants for the area between the two bars
    private int scroll = 0, maxScroll = 0;
    private boolean barDrag = false;
    private int barGrab = 0;
    private GuiTextField newFolderField, searchField;
    // millis deadline for the debounced search (0 = idle)
    private long buscarEm;
    // true when the current search listing hit the per-request cap (more matches exist)
    private boolean maisResultados;

    // Clone state: non-null while the destination box is open, holding the source file name.
    private String cloneSource;
    private GuiTextField cloneField;
    private String cloneError;
    // Destination quick-pick: up to 14 known folders.
    private final List<String> cloneFolders = new ArrayList<>();
    private final List<int[]> cloneChipHit = new ArrayList<>();
    private static final int CLONE_W = 320, CLONE_H = 150;

    // temporary status message (server response, e.g. missing file)
    private String statusMsg;
    private long statusUntil;

    // indicates an in-flight request and stores the last error
    private boolean loading = false;
    private String loadError;

    // Folders from the last listing — feeds the clone box.
    private final List<String> allFolders = new ArrayList<>();

    // File deletion confirmation: non-null while the modal is open, holding the dialog path.
    private String deleteTarget;

    // layout constants
    private final int margin = 14, listTop = 46, rowH = 22, barW = 8;
    private int listBottom, listRight;

    // clickable breadcrumb segments (coordinates of each folder button)
    private final List<int[]> crumbHit = new ArrayList<>();
    private final List<String> crumbDir = new ArrayList<>();

    // Null = normal usage; otherwise the screen only picks a dialogue.
    private GuiScreen pickReturn;
    private PickListener pickListener;

    // "Placares" button: scoreboard lines shown in the overlay (null = overlay closed).
    private List<String> placares;

    private boolean isPicking() {
        return pickListener != null;
    }

    private void returnOrClose() {
        // In pick mode this returns to the caller's screen; otherwise a null screen closes the
        // GUI.
        field_146297_k.func_147108_a(isPicking() ? pickReturn : null);
    }

    public DialogBrowserScreen() {
        this("");
    }

    public DialogBrowserScreen(String initialFolder) {
        this.currentFolder = (initialFolder == null) ? "" : initialFolder;
    }

    /** Pick-dialogue mode: clicking a file calls onPick and returns to pickReturn. */
    public DialogBrowserScreen(String initialFolder, GuiScreen pickReturn, PickListener listener) {
        this(initialFolder);
        this.pickReturn = pickReturn;
        this.pickListener = listener;
    }

    @Override
    public void func_73866_w_() {
        // Example: on a 427x240 screen the list spans y 46..176 and x up to 401, with the scroll
        // bar at 405..413.
        listBottom = field_146295_m - 64;
        // space reserved for the scroll bar next to the list
        listRight = field_146294_l - margin - barW - 4;

        // second bar (below the list): new folder + create dialog on the left, close on the right
        newFolderField = new GuiTextField(field_146289_q, 96, field_146295_m - 52, 150, 16);
        newFolderField.func_146203_f(40);

        // preserve the text when the screen is initialized again
        String prev = (searchField == null) ? "" : searchField.func_146179_b();
        // The field is recreated on every init, and the previous text is carried over so a resize
        // doesn't lose the search.
        searchField = new GuiTextField(field_146289_q, field_146294_l - margin - 170, 26, 170, 16);
        searchField.func_146203_f(60);
        searchField.func_146180_a(prev);
        searchField.func_146195_b(true);

        Keyboard.enableRepeatEvents(true);
        // Init can run again on resize, so the buttons are rebuilt from scratch instead of being
        // added twice.
        field_146292_n.clear();

        if (!isPicking()) {
            field_146292_n.add(new GuiButton(1, margin, field_146295_m - 52, 78, 20, "Nova pasta"));
            field_146292_n.add(new GuiButton(2, margin, field_146295_m - 28, 150, 20, "+ Criar dialogo"));
            field_146292_n.add(new GuiButton(3, 170, field_146295_m - 28, 70, 20, "Placares"));
        }
        field_146292_n.add(new GuiButton(0, field_146294_l - margin - 90, field_146295_m - 28, 90, 20,
                isPicking() ? "Cancelar" : "Fechar"));
        reload();
    }

    private void openFolder(String folder) {
        currentFolder = folder;
        // Scroll resets because the new listing starts at its top. buscarEm is cleared so a
        // pending search can't replace this listing.
        scroll = 0;
        searchField.func_146180_a("");
        searchField.func_146195_b(true);
        newFolderField.func_146195_b(false);
        buscarEm = 0L;
        reload();
    }

    private String searchText() {
        return searchField.func_146179_b().trim();
    }

    @Override
    public void func_73876_c() {
        newFolderField.func_146178_a();
        searchField.func_146178_a();
        // Fires once the debounce deadline has passed. Resetting it to 0 first stops it from
        // firing again on every tick.
        if (buscarEm != 0L && System.currentTimeMillis() >= buscarEm) {
            buscarEm = 0L;
            scroll = 0;
            reload();
        }
    }

    @Override
    public void func_146281_b() {
        // Pairs with enableRepeatEvents(true) in init so held keys stop repeating once the screen
        // closes.
        Keyboard.enableRepeatEvents(false);
    }

    /** Requests the listing for the current folder (or the search, filtered by the text). */
    private void reload() {
        loading = true;
        loadError = null;
        // scope captured in the request: if it switches before the reply, the response is stale
        final String folder = currentFolder;
        final String busca = searchText();
        RequestSender.Callback cb = new RequestSender.Callback() {
            public void onResult(int status, String message, String json) {
                // Folder and search text were captured when the request went out. If either has
                // changed since, a newer request is in flight and this reply is dropped, leaving
                // loading set for that newer reply to clear.
                if (!folder.equals(currentFolder) || !busca.equals(searchText())) return;
                loading = false;
                if (status == ResultMessage.OK && json != null) {
                    applyListing(json);
                } else {
                    // On failure, the list keeps only the ".." row (outside the root) so the user
                    // can still go up.
                    loadError = message.isEmpty() ? "Nao foi possivel listar." : message;
                    entries.clear();
                    if (!currentFolder.isEmpty()) entries.add(new Entry(0, "..", parentFolder(currentFolder)));
                }
            }
        };
        // An empty search sends the plain listing request. Otherwise the search request carries
        // the text along with the folder.
        if (busca.isEmpty()) {
            RequestSender.send(FileMessage.OP_LIST, folder, "", false, null, cb);
        } else {
            RequestSender.send(FileMessage.OP_SEARCH, folder, busca, false, null, cb);
        }
    }

    // {"items":[...],"folders":[...],"mais":bool} -> entries + folder list.
    private void applyListing(String json) {
        entries.clear();
        // allFolders is replaced on every successful listing, so the clone chips reflect the last
        // reply.
        allFolders.clear();
        // Only the plain listing gets a ".." row. Search results may come from deeper folders and
        // get no parent row.
        if (!currentFolder.isEmpty() && searchText().isEmpty()) {
            entries.add(new Entry(0, "..", parentFolder(currentFolder)));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = new Gson().fromJson(json, Map.class);
        maisResultados = (map != null && Boolean.TRUE.equals(map.get("mais")));
        String prefix = currentFolder.isEmpty() ? "" : currentFolder + "/";
        @SuppressWarnings("unchecked")
        List<String> items = (map == null) ? null : (List<String>) map.get("items");
        @SuppressWarnings("unchecked")
        List<String> folders = (map == null) ? null : (List<String>) map.get("folders");
        if (folders != null) allFolders.addAll(folders);
        if (items != null) {
            for (String it : items) {
                // Folder items end with "/". The slash is stripped and the rest is kept as the
                // folder path to open.
                if (it.endsWith("/")) {
                    String rel = it.substring(0, it.length() - 1);
                    entries.add(new Entry(1, relativeName(rel, prefix), rel));
                } else {
                    // File items arrive without an extension. ".json" is appended so label and
                    // payload both hold "nome.json", which the 5-character strips elsewhere rely
                    // on.
                    String rel = relativeName(it, prefix) + ".json";
                    entries.add(new Entry(2, rel, rel));
                }
            }
        }
        int visible = listBottom - listTop;
        // Example: 30 rows (660 pixels) in a 130-pixel area give maxScroll 530. Scroll is clamped
        // because a shorter listing can shrink the range below the current offset.
        maxScroll = Math.max(0, entries.size() * rowH - visible);
        if (scroll > maxScroll) scroll = maxScroll;
    }

    // Search returns full paths; show only the part relative to the current folder.
    private static String relativeName(String path, String prefix) {
        // Example: "a/b/c" with prefix "a/" gives "b/c". A path outside the prefix shows only its
        // last segment, "c". With an empty prefix the whole path is returned.
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path.substring(path.lastIndexOf('/') + 1);
    }

    // "exemplo.json" -> "<current folder>/exemplo" (path from the root, without .json)
    private String dialogPath(String name) {
        // Example: "exemplo.json" in folder "a/b" gives "a/b/exemplo".
        String rel = name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
        return currentFolder.isEmpty() ? rel : currentFolder + "/" + rel;
    }

    private void showStatus(String msg) {
        statusMsg = msg;
        statusUntil = System.currentTimeMillis() + 4000L;
    }

    private static String parentFolder(String path) {
        int idx = path.lastIndexOf('/');
        // "a/b/c" -> "a/b"; a single segment such as "a" -> the root "".
        return (idx < 0) ? "" : path.substring(0, idx);
    }

    // Any click on an entry goes directly to the item: a file opens in the editor and
    // a folder navigates. No action needs a secondary confirmation step.
    private void activateEntry(Entry entry) {
        if (entry.type == 2 && isPicking()) {
            // Strips the 5-character ".json" from the payload, giving the suffix-free path that
            // PickListener expects.
            String name = entry.payload.substring(0, entry.payload.length() - 5);
            String rel = currentFolder.isEmpty() ? name : currentFolder + "/" + name;
            pickListener.onPick(rel);
            field_146297_k.func_147108_a(pickReturn);
        } else if (entry.type == 2) {
            openDialog(entry.payload);
        } else {
            openFolder(entry.payload);
        }
    }

    // Asks the server to send the file. On success, opens the editor;
    // if the file is missing or broken, shows a message instead of opening an empty editor.
    private void openDialog(String fileName) {
        String path = dialogPath(fileName); // path from the root
        // The editor gets the folder and the bare name separately, split at the last slash:
        // "a/b/exemplo" -> "a/b" and "exemplo".
        int idx = path.lastIndexOf('/');
        final String folder = (idx < 0) ? "" : path.substring(0, idx);
        final String nameNoExt = path.substring(idx + 1);

        showStatus("\u00a77Abrindo " + nameNoExt + "...");
        RequestSender.send(FileMessage.OP_LOAD, path, "", false, null, new RequestSender.Callback() {
            public void onResult(int status, String message, String json) {
                // The reply can arrive after the user has left this screen, so the editor opens
                // only if this browser is still the screen shown.
                if (DialogBrowserScreen.this.field_146297_k.field_71462_r != DialogBrowserScreen.this) return;
                if (status != ResultMessage.OK || json == null) {
                    showStatus("\u00a7c" + message); // file missing / unreachable
                    return;
                }
                Scenario loaded;
                try {
                    loaded = new Gson().fromJson(json, Scenario.class);
                } catch (Exception ex) {
                    showStatus("\u00a7cJSON invalido em " + nameNoExt + ".json -- corrija o arquivo a mao.");
                    return;
                }
                // A null result or missing frames never opens the editor; a status message is
                // shown instead.
                if (loaded == null || loaded.frames == null) { // empty file ("{}") or malformed
                    showStatus("\u00a7cArquivo vazio: " + nameNoExt + ".json");
                    return;
                }
                DialogBrowserScreen.this.field_146297_k.func_147108_a(new SceneEditorScreen(folder, nameNoExt, loaded));
            }
        });
    }

    private void createNewDialog() {
        field_146297_k.func_147108_a(new SceneEditorScreen(currentFolder, "novo_dialogo", null));
    }

    private void createFolder() {
        // Anything outside letters, digits, _ and - becomes "_", so "my folder!" -> "my_folder_".
        // If nothing is left after trimming, no request is sent.
        String name = newFolderField.func_146179_b().trim().replaceAll("[^A-Za-z0-9_\\-]", "_");
        if (name.isEmpty()) return;
        String full = currentFolder.isEmpty() ? name : currentFolder + "/" + name;
        RequestSender.send(FileMessage.OP_MKDIR, full, "", false, null, new RequestSender.Callback() {
            public void onResult(int status, String message, String json) {
                if (status != ResultMessage.OK) { showStatus("\u00a7c" + message); return; }
                newFolderField.func_146180_a("");
                reload();
            }
        });
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int dWheel = Mouse.getEventDWheel();
        // Scrolls one row per wheel notch regardless of the delta's size. setScroll clamps the
        // result to 0..maxScroll.
        if (dWheel != 0) setScroll(scroll - Integer.signum(dWheel) * rowH);
    }

    private void setScroll(int value) {
        scroll = (value < 0) ? 0 : (value > maxScroll ? maxScroll : value);
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) {
        // An open modal takes every click, and the delete modal is checked first. Nothing
        // underneath (buttons, fields, list) receives the event.
        if (deleteTarget != null) {
            if (button == 0) handleDeleteClick(mx, my);
            return;
        }
        if (cloneSource != null) {
            if (button == 0) handleCloneClick(mx, my);
            // The field still gets the click so it can take focus or move its cursor, even when a
            // chip or button was hit.
            cloneField.func_146192_a(mx, my, button);
            return;
        }
        super.func_73864_a(mx, my, button);
        if (!isPicking()) newFolderField.func_146192_a(mx, my, button);
        searchField.func_146192_a(mx, my, button);
        if (button != 0) return;

        // dragging the scroll bar
        int[] knob = scrollBarBounds();
        if (knob != null && mx >= listRight + 4 && mx <= listRight + 4 + barW && my >= knob[0] && my <= knob[1]) {
            barDrag = true;
            barGrab = my - knob[0];
            return;
        }

        // clickable breadcrumbs at the top
        for (int s = 0; s < crumbHit.size(); s++) {
            int[] bounds = crumbHit.get(s);
            if (my >= 28 && my <= 40 && mx >= bounds[0] && mx <= bounds[1]) {
                openFolder(crumbDir.get(s));
                return;
            }
        }

        // one-click navigation/opening inside the list (no action needs a second click)
        if (my < listTop || my > listBottom || mx < margin || mx > listRight) return;
        // Converts screen y to a row index, counting the pixels scrolled off the top. With my 60,
        // listTop 46 and scroll 22 this gives (14 + 22) / 22 = row 1.
        int index = (my - listTop + scroll) / rowH;
        if (index < 0 || index >= entries.size()) return;
        Entry entry = entries.get(index);
        // Clone is tested first. Its area lies right of the delete area, so any x past
        // cloneButtonX would also pass the delete test.
        if (entry.type == 2 && !isPicking() && mx >= cloneButtonX()) {
            startClone(entry.payload);
        } else if (entry.type == 2 && !isPicking() && mx >= deleteButtonX()) {
            // Delete button: ask before erasing (a copy stays in .lixeira/).
            deleteTarget = dialogPath(entry.payload);
        } else {
            activateEntry(entry);
        }
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long timeSinceLastClick) {
        // Only acts during a thumb drag started in the click handler. The drag ends on left-button
        // release.
        if (barDrag && maxScroll > 0) {
            int trackH = listBottom - listTop;
            int knobH = scrollThumbHeight(trackH);
            int range = trackH - knobH;
            // This is the inverse of scrollBarBounds: the thumb's offset within the track is
            // scaled to 0..maxScroll. barGrab keeps the grabbed point under the cursor, so the
            // thumb doesn't jump to put its top edge there.
            if (range > 0) setScroll(Math.round((float) (my - barGrab - listTop) / range * maxScroll));
        }
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        super.func_146286_b(mx, my, state);
        if (state == 0) barDrag = false;
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Keys follow the same precedence: while a modal is open, Esc cancels it, Enter confirms
        // it, and the list fields receive nothing.
        if (deleteTarget != null) {
            if (keyCode == Keyboard.KEY_ESCAPE) deleteTarget = null;
            else if (keyCode == Keyboard.KEY_RETURN) confirmDelete();
            return;
        }
        if (cloneSource != null) {
            if (keyCode == Keyboard.KEY_ESCAPE) cloneSource = null;
            else if (keyCode == Keyboard.KEY_RETURN) confirmClone();
            else {
                cloneField.func_146201_a(typedChar, keyCode);
                cloneError = null;
            }
            return;
        }
        // ESC clears the search box before closing the menu.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            if (searchField.func_146179_b().isEmpty()) returnOrClose();
            else {
                searchField.func_146180_a("");
                // Setting the deadline to now makes the next tick reload the plain listing without
                // waiting for the 250 ms debounce.
                buscarEm = System.currentTimeMillis();
            }
            return;
        }
        newFolderField.func_146201_a(typedChar, keyCode);
        String before = searchField.func_146179_b();
        searchField.func_146201_a(typedChar, keyCode);
        if (!before.equals(searchField.func_146179_b())) {
            // Only a real text change restarts the debounce, so cursor keys don't trigger a
            // reload.
            buscarEm = System.currentTimeMillis() + 250L; // debounce: waits for the user to stop typing
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (cloneSource != null || deleteTarget != null) return; // modal open: ignores stray buttons
        if (button.field_146127_k == 0) returnOrClose();
        if (button.field_146127_k == 1) createFolder();
        if (button.field_146127_k == 2) createNewDialog();
        if (button.field_146127_k == 3) togglePlacares();
    }

    // "Placares" button: toggles the scoreboard overlay. The reply lists each scoreboard line
    // and, under "criados", the ones that were just created.
    private void togglePlacares() {
        // A second press closes the overlay without asking the server again.
        if (placares != null) { placares = null; return; }
        showStatus("\u00a77Consultando placares...");
        RequestSender.send(FileMessage.OP_PLACARES, "", "", false, null, new RequestSender.Callback() {
            public void onResult(int status, String message, String json) {
                if (status != ResultMessage.OK || json == null) {
                    showStatus("\u00a7c" + message);
                    return;
                }
                try {
                    com.google.gson.JsonObject o = new com.google.gson.JsonParser().parse(json).getAsJsonObject();
                    List<String> lista = new ArrayList<>();
                    for (com.google.gson.JsonElement e : o.getAsJsonArray("placares")) {
                        lista.add(e.getAsString());
                    }
                    placares = lista;
                    // "criados" is optional and counts as zero when absent. A malformed reply ends
                    // up in the catch and shows "Resposta invalida".
                    int criados = o.has("criados") ? o.getAsJsonArray("criados").size() : 0;
                    showStatus(criados > 0 ? "\u00a7a" + criados + " placar(es) criado(s) agora" : "\u00a7aTodos os placares existem");
                } catch (Exception ex) {
                    showStatus("\u00a7cResposta invalida");
                }
            }
        });
    }

    private void drawPlacares() {
        int w = 200;
        int x = field_146294_l - margin - w, y = 30;
        // The header takes 22 pixels plus 10 per line, so 5 lines give a height of 72.
        int h = 22 + placares.size() * 10;
        func_73734_a(x, y, x + w, y + h, 0xEE101010);
        func_73734_a(x, y, x + w, y + 1, 0xFFFFAA00);
        func_73731_b(field_146289_q, "\u00a76Placares dos dialogos \u00a78(clique no botao para fechar)", x + 6, y + 6, 0xFFFFFF);
        int ly = y + 18;
        for (String linha : placares) {
            // Lines ending in "(ok)" are shown green; all others are red.
            func_73731_b(field_146289_q, (linha.endsWith("(ok)") ? "\u00a7a" : "\u00a7c") + linha, x + 8, ly, 0xFFFFFF);
            ly += 10;
        }
    }

    // ### list vs. bar geometry

    // Thumb height: proportional to the visible fraction; when everything fits, it takes the whole bar.
    private int scrollThumbHeight(int trackH) {
        int total = Math.max(1, entries.size() * rowH);
        // Example: 30 rows of 22 give a total of 660. With trackH 130 the thumb is 130*130/660 =
        // 25, and it is never below 24.
        return (maxScroll <= 0) ? trackH : Math.max(24, trackH * trackH / total);
    }

    // Y range [top, bottom] of the thumb, or null when there is nothing to scroll.
    private int[] scrollBarBounds() {
        if (maxScroll <= 0) return null;
        int trackH = listBottom - listTop;
        int knobH = scrollThumbHeight(trackH);
        int range = trackH - knobH;
        // Maps scroll 0..maxScroll onto the free part of the track. Example: trackH 130 with a
        // thumb of 25 leaves a range of 105, and scroll 265 of 530 puts the top at listTop + 53.
        int top = listTop + Math.round((float) scroll / maxScroll * range);
        return new int[] { top, top + knobH };
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        this.func_146276_q_();
        func_73731_b(field_146289_q,
                isPicking() ? "\u00a7eEscolha o dialogo \u00a78(clique num arquivo)" : "\u00a7fDialogos \u00a78(config/vnmod/)",
                margin, 14, 0xFFFFFF);

        // entre las barras: mensagem de erro, "Carregando..." ou item("..") + lista rolavel
        if (loadError != null) {
            func_73732_a(field_146289_q, "\u00a7c" + loadError, field_146294_l / 2, field_146295_m / 2, 0xFFFFFF);
        } else if (loading && entries.isEmpty()) {
            func_73732_a(field_146289_q, "\u00a77Carregando...", field_146294_l / 2, field_146295_m / 2, 0xFFFFFF);
        } else if (entries.isEmpty() && !searchText().isEmpty()) {
            func_73732_a(field_146289_q, "\u00a77Nada encontrado", field_146294_l / 2, field_146295_m / 2, 0xFFFFFF);
        }
        for (int i = 0; i < entries.size(); i++) {
            int y = listTop + i * rowH - scroll;
            if (y + rowH < listTop || y > listBottom) continue; // outside the visible area
            Entry entry = entries.get(i);
            // The extra listTop/listBottom check stops rows hidden under the masks from
            // highlighting.
            boolean hover = mx >= margin && mx <= listRight && my >= y && my <= y + rowH - 2
                    && my >= listTop && my <= listBottom;
            int base = hover ? 0xFF2C3E46 : 0xFF1B2733;
            if (entry.type == 2) base = hover ? 0xFF2C3E46 : 0xFF1A1A1A; // files use a gray base
            func_73734_a(margin, y, listRight, y + rowH - 2, base);
            String tag = entry.type == 0 ? "\u00a7e<<" : (entry.type == 1 ? "\u00a7e[pasta]" : "\u00a7b[.json]");
            func_73731_b(field_146289_q, tag, 20, y + 6, 0xFFFFFF);
            // File labels always end in ".json", and the suffix is cut for display.
            String shown = entry.type == 2 ? entry.label.substring(0, entry.label.length() - 5) : entry.label;
            func_73731_b(field_146289_q, "\u00a7f" + shown, 84, y + 6, 0xFFFFFF);
            if (entry.type == 2 && !isPicking()) {
                boolean overClone = hover && mx >= cloneButtonX();
                func_73734_a(cloneButtonX(), y + 2, listRight - 3, y + rowH - 4,
                        overClone ? 0xFF3A5A66 : 0xFF2A2A2A);
                func_73732_a(field_146289_q, "Clonar", (cloneButtonX() + listRight - 3) / 2, y + 6, 0xFFFFFF);
                // delete button, left of the clone button
                boolean overDelete = hover && mx >= deleteButtonX() && mx < cloneButtonX() - 2;
                func_73734_a(deleteButtonX(), y + 2, cloneButtonX() - 3, y + rowH - 4,
                        overDelete ? 0xFF6A2A2A : 0xFF2A2A2A);
                func_73732_a(field_146289_q, "\u00a7cApagar", (deleteButtonX() + cloneButtonX() - 3) / 2, y + 6, 0xFFFFFF);
            }
        }

        // ### masks the scrolled-out rows above and below (drawn over them)
        func_73734_a(0, 0, field_146294_l, listTop, 0xCC101010);
        func_73734_a(0, listBottom, field_146294_l, field_146295_m, 0xCC101010);

        // ### top bar: clickable breadcrumbs + scroll bar on the list's right margin
        drawBreadcrumbs(mx, my);
        drawScrollBar(mx, my);

        // search box (top right)
        searchField.func_146194_f();
        if (searchField.func_146179_b().isEmpty()) {
            func_73731_b(field_146289_q, "\u00a78Pesquisar nesta pasta...", searchField.field_146209_f + 4, 30, 0xFFFFFF);
        }
        if (maisResultados && !searchText().isEmpty()) {
            String hint = "\u00a77Mostrando os 300 primeiros: refine a pesquisa";
            func_73731_b(field_146289_q, hint, field_146294_l - margin - field_146289_q.func_78256_a(hint) + 2, 14, 0xFFFFFF);
        }

        // ### bottom bar: new folder field
        if (!isPicking()) {
            func_73731_b(field_146289_q, "\u00a77Nova pasta:", margin, field_146295_m - 64, 0xFFFFFF);
            newFolderField.func_146194_f();
        }

        // Buttons are drawn here, after the masks, so the bottom bar stays visible. The status
        // message and overlays come later so they sit on top.
        super.func_73863_a(mx, my, partialTicks);

        // temporary message (e.g. missing file) over all buttons
        if (statusMsg != null && System.currentTimeMillis() < statusUntil) {
            int mw = field_146289_q.func_78256_a(statusMsg);
            func_73734_a(field_146294_l - margin - mw - 8, 8, field_146294_l - margin, 22, 0xDD000000);
            field_146289_q.func_78261_a(statusMsg, field_146294_l - margin - mw - 4, 11, 0xFFFFFF);
        }

        if (placares != null) drawPlacares();
        if (cloneSource != null) drawCloneDialog(mx, my);
        if (deleteTarget != null) drawDeleteDialog(mx, my);
    }

    // ### deletion confirmation modal (a backup copy stays in config/vnmod/.lixeira/)

    private static final int DEL_W = 300, DEL_H = 80;

    private int deleteButtonX() {
        // Example: listRight 401 puts the clone area at 349 and the delete area at 295, so delete
        // clicks land on 295..348.
        return cloneButtonX() - 54; // left of the clone button on list rows
    }

    private void confirmDelete() {
        final String target = deleteTarget;
        // Cleared before the request so the modal closes at once. target keeps the path for both
        // the request and the message.
        deleteTarget = null;
        RequestSender.send(FileMessage.OP_DELETE, target, "", false, null,
                new RequestSender.Callback() {
                    public void onResult(int status, String message, String json) {
                        if (status != ResultMessage.OK) {
                            showStatus("\u00a7c" + message);
                            return;
                        }
                        showStatus("\u00a7eApagado: \u00a7f" + target + " \u00a78(copia em config/vnmod/.lixeira/)");
                        reload();
                    }
                });
    }

    private void handleDeleteClick(int mx, int my) {
        int x = (field_146294_l - DEL_W) / 2;
        int y = (field_146295_m - DEL_H) / 2;
        int by = y + DEL_H - 26;
        // Only the button row reacts, with confirm on the left (x+10..x+140) and cancel on the
        // right.
        if (my < by || my > by + 20) return;
        if (mx >= x + 10 && mx <= x + 140) confirmDelete();
        else if (mx >= x + DEL_W - 140 && mx <= x + DEL_W - 10) deleteTarget = null;
    }

    private void drawDeleteDialog(int mx, int my) {
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0xAA000000); // dims the whole screen
        int x = (field_146294_l - DEL_W) / 2;
        int y = (field_146295_m - DEL_H) / 2;
        func_73734_a(x, y, x + DEL_W, y + DEL_H, 0xF0181818);
        func_73734_a(x, y, x + DEL_W, y + 1, 0xFFFF5555);
        func_73734_a(x, y + DEL_H - 1, x + DEL_W, y + DEL_H, 0xFFFF5555);
        func_73732_a(field_146289_q, "\u00a7cApagar \u00a7f" + deleteTarget + ".json\u00a7c?",
                field_146294_l / 2, y + 12, 0xFFFFFF);
        func_73732_a(field_146289_q, "\u00a78Uma copia fica em config/vnmod/.lixeira/",
                field_146294_l / 2, y + 26, 0xFFFFFF);
        int by = y + DEL_H - 26;
        boolean overOk = my >= by && my <= by + 20 && mx >= x + 10 && mx <= x + 140;
        boolean overCancel = my >= by && my <= by + 20 && mx >= x + DEL_W - 140 && mx <= x + DEL_W - 10;
        func_73734_a(x + 10, by, x + 140, by + 20, overOk ? 0xFF6A2A2A : 0xFF2A2A2A);
        func_73732_a(field_146289_q, "Apagar (Enter)", x + 75, by + 6, 0xFFFFFF);
        func_73734_a(x + DEL_W - 140, by, x + DEL_W - 10, by + 20, overCancel ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(field_146289_q, "Cancelar (Esc)", x + DEL_W - 75, by + 6, 0xFFFFFF);
    }

    // ### clone destination modal (centered dialog)

    private int cloneButtonX() {
        return listRight - 52;
    }

    private void startClone(String fileName) {
        cloneSource = fileName;
        cloneError = null;
        String base = fileName.substring(0, fileName.length() - 5);
        // Inside base/ or gx, suggest meus_dialogos instead; in the same folder a "_copia"
        // suffix keeps the suggestion from matching the source.
        String areaPropria = currentFolder;
        if (areaPropria.equals("base") || areaPropria.startsWith("base/")
                || areaPropria.equals("gx")) {
            areaPropria = "meus_dialogos";
        }
        // Examples for "foo.json": in "base/x" -> "meus_dialogos/foo", in "meus" ->
        // "meus/foo_copia", at the root -> "foo_copia".
        String sugestao = (areaPropria.isEmpty() ? "" : areaPropria + "/") + base
                + (areaPropria.equals(currentFolder) ? "_copia" : "");
        int x = (field_146294_l - CLONE_W) / 2;
        int y = (field_146295_m - CLONE_H) / 2;
        cloneField = new GuiTextField(field_146289_q, x + 10, y + 38, CLONE_W - 20, 16);
        cloneField.func_146203_f(120);
        cloneField.func_146180_a(sugestao);
        cloneField.func_146195_b(true);
        cloneFolders.clear();
        for (String f : allFolders) {
            // At most 14 folders are offered, taken in listing order.
            if (cloneFolders.size() >= 14) break;
            cloneFolders.add(f);
        }
    }

    // Checks whatever the user typed: each segment accepts only [A-Za-z0-9_-] and
    // relative folders ("a/b/nome"); backslashes become slashes, spaces and symbols are invalid.
    // This stops an unchecked path from ever traversing outside config/vnmod/.
    private static String normalizePath(String input) {
        // Example: " pasta\\nome.JSON" becomes "pasta/nome". Null is returned for empty input or a
        // trailing slash.
        String p = input.trim().replace('\\', '/');
        if (p.toLowerCase().endsWith(".json")) p = p.substring(0, p.length() - 5);
        while (p.startsWith("/")) p = p.substring(1);
        if (p.isEmpty() || p.endsWith("/")) return null;
        // The -1 limit keeps empty segments, so "a//b" fails the pattern instead of being
        // collapsed. "." and ".." also fail, since dots aren't in the allowed set.
        for (String seg : p.split("/", -1)) {
            if (!seg.matches("[A-Za-z0-9_\\-]+")) return null;
        }
        return p;
    }

    private void confirmClone() {
        String dest = normalizePath(cloneField.func_146179_b());
        if (dest == null) {
            cloneError = "Destino invalido: use letras, numeros, _ e -  (ex.: pasta/nome)";
            return;
        }
        RequestSender.send(FileMessage.OP_CLONE, dialogPath(cloneSource), dest, false, null,
                new RequestSender.Callback() {
                    public void onResult(int status, String message, String json) {
                        if (status != ResultMessage.OK) {
                            // On failure cloneSource stays set, so the modal remains open and
                            // shows the server's message.
                            cloneError = message; // it stays open for a new path
                            return;
                        }
                        cloneSource = null;
                        // After the copy, open the clone folder to confirm everything's in place.
                        int idx = dest.lastIndexOf('/');
                        // openFolder clears the search and reloads, so the copied file appears in
                        // its folder's plain listing.
                        openFolder((idx < 0) ? "" : dest.substring(0, idx));
                        showStatus("\u00a7aClonado para \u00a7fconfig/vnmod/" + dest + ".json");
                    }
                });
    }

    private void handleCloneClick(int mx, int my) {
        int x = (field_146294_l - CLONE_W) / 2;
        int y = (field_146295_m - CLONE_H) / 2;

        int by = y + CLONE_H - 26;
        if (my >= by && my <= by + 20) {
            if (mx >= x + 10 && mx <= x + 150) { confirmClone(); return; }
            if (mx >= x + CLONE_W - 150 && mx <= x + CLONE_W - 10) { cloneSource = null; return; }
        }
        // Folder chips: clicking one fills the path with that folder (keeps the file name).
        for (int i = 0; i < cloneChipHit.size(); i++) {
            int[] c = cloneChipHit.get(i);
            if (mx >= c[0] && mx <= c[2] && my >= c[1] && my <= c[3]) {
                String typed = cloneField.func_146179_b().trim();
                int sl = typed.contains("/") ? typed.lastIndexOf('/') : -1;
                String leaf = (sl < 0) ? typed : typed.substring(sl + 1);
                // Only the folder part is replaced. Typed "a/b/nome" plus chip "c" gives "c/nome";
                // with no slash, the whole text is kept as the leaf.
                cloneField.func_146180_a(cloneFolders.get(i) + "/" + leaf);
                cloneError = null;
                return;
            }
        }
    }

    private void drawCloneDialog(int mx, int my) {
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0xAA000000); // dims the list behind the modal
        int x = (field_146294_l - CLONE_W) / 2, y = (field_146295_m - CLONE_H) / 2;
        func_73734_a(x, y, x + CLONE_W, y + CLONE_H, 0xF0181818);
        func_73734_a(x, y, x + CLONE_W, y + 1, 0xFFFFE066); // top border accent
        func_73734_a(x, y + CLONE_H - 1, x + CLONE_W, y + CLONE_H, 0xFFFFE066);

        String origem = (currentFolder.isEmpty() ? "" : currentFolder + "/") + cloneSource;
        func_73731_b(field_146289_q, "\u00a7eClonar \u00a7f" + origem, x + 10, y + 10, 0xFFFFFF);
        func_73731_b(field_146289_q, "\u00a77Destino \u00a78(pasta/nome, dentro de config/vnmod/):", x + 10, y + 26, 0xFFFFFF);
        cloneField.func_146194_f();

        // Quick-pick folder chips (wrapped), one per suggested folder.
        cloneChipHit.clear();
        int cx = x + 10, cy = y + 62;
        func_73731_b(field_146289_q, "\u00a78pastas:", cx, cy + 2, 0xFFFFFF);
        cx += field_146289_q.func_78256_a("pastas: ") + 2;
        for (String folder : cloneFolders) {
            int cw = field_146289_q.func_78256_a(folder) + 6;
            if (cx + cw > x + CLONE_W - 10) { cx = x + 10; cy += 14; }
            // Chips that don't fit are neither drawn nor added to cloneChipHit, so they can't be
            // clicked. cloneChipHit indexes line up with cloneFolders because chips are added in
            // order and the loop only stops, never skips.
            if (cy > y + CLONE_H - 44) break; // no room left in the modal
            boolean hov = mx >= cx && mx <= cx + cw && my >= cy && my <= cy + 12;
            func_73734_a(cx, cy, cx + cw, cy + 12, hov ? 0xFF3A5A66 : 0xFF263238);
            func_73731_b(field_146289_q, folder, cx + 3, cy + 2, 0xFFFFFF);
            cloneChipHit.add(new int[] { cx, cy, cx + cw, cy + 12 });
            cx += cw + 4;
        }

        if (cloneError != null) {
            func_73731_b(field_146289_q, "\u00a7c" + cloneError, x + 10, y + CLONE_H - 40, 0xFFFFFF);
        }
        int by = y + CLONE_H - 26;
        boolean okHover = my >= by && my <= by + 20 && mx >= x + 10 && mx <= x + 150;
        boolean cancelHover = my >= by && my <= by + 20 && mx >= x + CLONE_W - 150 && mx <= x + CLONE_W - 10;
        func_73734_a(x + 10, by, x + 150, by + 20, okHover ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(field_146289_q, "Clonar (Enter)", x + 80, by + 6, 0xFFFFFF);
        func_73734_a(x + CLONE_W - 150, by, x + CLONE_W - 10, by + 20, cancelHover ? 0xFF3A5A66 : 0xFF2A2A2A);
        func_73732_a(field_146289_q, "Cancelar (Esc)", x + CLONE_W - 80, by + 6, 0xFFFFFF);
    }

    // ### visual subroutines

    // "raiz / sub / sub2" where each name is a button that jumps to that level.
    private void drawBreadcrumbs(int mx, int my) {
        // crumbHit and crumbDir are parallel lists rebuilt every frame. Clicks use the positions
        // from the last draw.
        crumbHit.clear();
        crumbDir.clear();

        // Segment list (name, folder): root + each part of the current path.
        List<String> nomes = new ArrayList<>();
        List<String> pastas = new ArrayList<>();
        nomes.add("raiz");
        pastas.add("");
        if (!currentFolder.isEmpty()) {
            String acumulado = "";
            for (String parte : currentFolder.split("/")) {
                acumulado = acumulado.isEmpty() ? parte : acumulado + "/" + parte;
                nomes.add(parte);
                pastas.add(acumulado);
            }
        }

        int x = margin;
        for (int i = 0; i < nomes.size(); i++) {
            boolean ultimo = (i == nomes.size() - 1);
            int w = field_146289_q.func_78256_a(nomes.get(i));
            boolean hover = my >= 28 && my <= 40 && mx >= x && mx <= x + w;
            String cor = ultimo ? "\u00a7f" : (hover ? "\u00a7e" : "\u00a7b"); // last level = white; others clickable
            func_73731_b(field_146289_q, cor + nomes.get(i), x, 30, 0xFFFFFF);
            crumbHit.add(new int[] { x, x + w });
            crumbDir.add(pastas.get(i));
            x += w;

            if (!ultimo) {
                func_73731_b(field_146289_q, " \u00a78/ ", x, 30, 0xFFFFFF);
                x += field_146289_q.func_78256_a(" / ");
            }
        }
    }

    // Scroll bar: drawn only when the list overflows.
    private void drawScrollBar(int mx, int my) {
        int[] knob = scrollBarBounds();
        if (knob == null) return; // nada a rolar: nada a desenhar
        int bx = listRight + 4;
        func_73734_a(bx, listTop, bx + barW, listBottom, 0x55000000); // leito da barra
        boolean hover = mx >= bx && mx <= bx + barW && my >= knob[0] && my <= knob[1];
        func_73734_a(bx, knob[0], bx + barW, knob[1], (barDrag || hover) ? 0xFF55D7FF : 0xFF888888);
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game from pausing while the browser is open.
        return false;
    }
}
