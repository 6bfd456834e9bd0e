/*
 * Shows a scrolling grid for picking a PNG under the mod's textures folder, or for typing an
 * http(s) link, and hands the chosen path to a Listener before switching back to the return
 * screen. On first init the static cache is filled by scanning class-path folders and JARs. Each
 * rebuild turns that sorted path list into Entry cells, either to browse folders or to run a
 * multi-term search below the current folder. Mouse and key handlers read the same entries, scroll
 * offset and grid geometry that drawing uses. Breadcrumb hit boxes are only filled while drawing,
 * so clicks on them depend on the last frame drawn.
 */
package com.PelreRia.vnmod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Tela escolhedora com ARVORE DE PASTAS. O teclado digita no campo de
 * pesquisa; clique numa imagem -> retorna o "path" (relativo a
 * assets/vnmod/textures/). Ou um link (url:http...).
 *
 * Suporta DOIS alvos: o editor de cena OU um callback generico
 * (Listener), ambos decidem o que fazer com o path escolhido.
 *
 * Listagem: lista recursivamente os .png dentro de
 * assets/vnmod/textures/ (a pasta de texturas do mod) lendo a fonte
 * real (pasta no dev; JAR em copias instaladas). PNGs colocados a mao
 * em textures/ aparecem sem registro.
 */
@SideOnly(Side.CLIENT)
public class ImagePickerScreen extends GuiScreen {

    /** Pasta de texturas do mod. */
    private static final String BASE = "assets/vnmod/textures/";
    /**
     * Sorted, de-duplicated texture paths shared by every instance; it stays filled across screens
     * until clearCache nulls it, so PNGs added later only appear after that.
     */
    private static List<String> cache;

    /** Tela de retorno, callback e camada alvo. */
    private final GuiScreen returnTo;
    /**
     * Receives every pick, image or link; the editor constructor builds one that sets the texture
     * on its layer.
     */
    private final Listener listener;
    /**
     * Only read when drawing the header label: 1 gives Eyes, 2 gives Mouth, 3 or more gives extra
     * part, anything else gives Body.
     */
    private final int targetLayer;

    public interface Listener { void onPicked(String texturePath); }

    /** Todos os paths descobertos (relativos). Preenchido ao iniciar a tela. */
    private List<String> all;

    /** Pasta atualmente navegada ("" = raiz de textures/). */
    private String currentDir = "";

    /**
     * One grid cell; for types 0 and 1 the payload is the folder to navigate to, and for type 2 it
     * is the full relative image path.
     */
    private static class Entry {
        /** 0=voltar, 1=pasta, 2=imagem. */
        final int type;
        final String label, payload;
        Entry(int type, String label, String payload) { this.type=type; this.label=label; this.payload=payload; }
    }
    /**
     * Rebuilt by rebuildEntries; the index order is the cell order, filled left to right and then
     * down, cols per row.
     */
    private List<Entry> entries = new ArrayList<Entry>();

    /**
     * scrollY is a pixel offset kept within 0..maxScroll by setScrollY and by rebuildEntries.
     */
    private int scrollY = 0, maxScroll = 0;
    private boolean barDragging = false;
    /**
     * Distance from the thumb top to the point where the drag started, so the thumb stays under
     * the same spot while dragging.
     */
    private int barGrab = 0;

    /**
     * Layout in pixels: each cell is 84 square with 10 between cells, and the grid starts 46 below
     * the top.
     */
    private final int margin = 12, listTop = 46, cell = 84, pad = 10, barW = 8;
    /**
     * Recomputed from the screen width at every rebuild.
     */
    private int cols = 1, gridLeft, gridRight;

    private GuiTextField linkField;     /** URL direta (rodape) */
    private GuiTextField buscaField;    /** pesquisa (topo-direita) */
    private String hoverPath;           /** path da imagem sob o mouse (infobar) */

    /** Modo compativel (editor de cena), delega para o Listener padrao. */
    public ImagePickerScreen(final SceneEditorScreen editor, final int layer) {
        this.returnTo = editor; this.targetLayer = layer;
        // Wraps the editor so both constructors end in the same Listener call.
        this.listener = new Listener() {
            public void onPicked(String path) { editor.setPartTexture(layer, path); }
        };
    }

    /** Modo generico: o listener decide o que fazer com o path. */
    public ImagePickerScreen(GuiScreen returnTo, int hintLayer, Listener listener) {
        this.returnTo = returnTo; this.targetLayer = hintLayer; this.listener = listener;
    }

    /** Abre a arvore na pasta "atual" correspondente a um path (tira o
        ultimo segmento). Use antes de abrir para o usuario ja comecar de onde esta. */
    public ImagePickerScreen setCurrentDir(String currentPathOrBlank) {
        // A url: value has no folder, so it leaves currentDir unchanged; for example,
        // chars/ana/body.png opens chars/ana.
        if (currentPathOrBlank != null && !UrlImageCache.isUrl(currentPathOrBlank)) {
            String d = currentPathOrBlank.trim();
            this.currentDir = parentDir(d);
        }
        return this;
    }

    @Override
    public void func_73866_w_() {
        // Scans only once per cache lifetime; reopening or resizing reuses the list.
        if (cache == null) cache = listImages();
        all = cache;
        /* sobe ate uma pasta que tenha conteudo (ou a raiz). */
        while (!currentDir.isEmpty() && !hasContent(currentDir)) currentDir = parentDir(currentDir);

        // Init can run again on resize, so the buttons are cleared before they are re-added; ids 0
        // and 1 are matched in the button handler.
        field_146292_n.clear();
        field_146292_n.add(new GuiButton(0, field_146294_l/2 - 60, field_146295_m - 26, 120, 20, "Cancelar"));
        field_146292_n.add(new GuiButton(1, field_146294_l/2 + 66, field_146295_m - 26, 80, 20, "Usar link"));

        // The fields are rebuilt with new sizes but keep any text typed before a re-init.
        String linkText = (linkField == null) ? "" : linkField.func_146179_b();
        linkField = new GuiTextField(field_146289_q, margin, field_146295_m - 24,
            Math.max(60, (field_146294_l/2 - 70) - margin), 16);
        linkField.func_146203_f(500);
        linkField.func_146180_a(linkText);

        String searchText = (buscaField == null) ? "" : buscaField.func_146179_b();
        // The search box is right-aligned, with its right edge at the scroll bar's left edge.
        int sW = 170, sX = field_146294_l - margin - barW - sW;
        buscaField = new GuiTextField(field_146289_q, sX, 26, sW, 16);
        buscaField.func_146203_f(60);
        buscaField.func_146180_a(searchText);
        // Search gets focus unless the rebuilt link field reports focus, so only one field takes
        // typed keys.
        buscaField.func_146195_b(!linkField.func_146206_l()); /* sem conflito de foco */

        // Paired with turning repeat off in func_146281_b.
        Keyboard.enableRepeatEvents(true);
        rebuildEntries();
    }

    /**
     * Clearing the search on navigation shows the new folder in browse mode from the top.
     */
    private void navigateTo(String dir) { currentDir = dir; scrollY = 0; buscaField.func_146180_a(""); rebuildEntries(); }

    /** Termos da pesquisa (todos precisam casar, sem diferenciar caixa) ou null. */
    private String[] searchTerms() {
        // Lower-cased and split on runs of spaces, so 'Eye  Open' gives the two terms eye and
        // open; a blank box gives null, which selects browse mode.
        String q = (buscaField == null) ? "" : buscaField.func_146179_b().trim().toLowerCase();
        return q.isEmpty() ? null : q.split(" +");
    }

    private static boolean matchesAll(String path, String[] terms) {
        // Each term is a plain substring test, so every term must occur somewhere in the path, in
        // any order.
        String low = path.toLowerCase();
        for (String t : terms) if (low.indexOf(t) < 0) return false;
        return true;
    }

    private void rebuildEntries() {
        // The grid stops 4 pixels left of the scroll bar; with width 400, gridRight is 376 and
        // cols is (364 + 10) / 94 = 3. The added pad lets the last cell have no gap after it.
        gridLeft = margin; gridRight = field_146294_l - margin - barW - 4;
        cols = Math.max(1, ((gridRight - gridLeft) + pad) / (cell + pad));

        entries.clear();
        // The prefix ends in a slash, so folder a does not match ab/x.png.
        String prefix = currentDir.isEmpty() ? "" : (currentDir + "/");
        String[] terms = searchTerms();

        if (terms != null) {
            /* MODO PESQUISA: imagens em qualquer nivel abaixo da pasta
             * atual que casem TODOS os termos, + pastas do caminho
             * que casem. */
            Set<String> folders = new TreeSet<String>();
            List<String> matches = new ArrayList<String>();
            for (String full : all) {
                if (!full.startsWith(prefix)) continue;
                String rest = full.substring(prefix.length());
                int lastSlash = rest.lastIndexOf('/');
                String dirPart = (lastSlash < 0) ? "" : rest.substring(0, lastSlash);
                // Walks every ancestor folder below currentDir. With prefix chars/ and the image
                // chars/ana/eyes/open.png, dirPart is ana/eyes and the loop tests ana and
                // ana/eyes, each matched by its last name only.
                int idx = dirPart.indexOf('/');
                while (true) {
                    String seg = (idx < 0) ? dirPart : dirPart.substring(0, idx);
                    if (!seg.isEmpty() && matchesAll(baseName(seg), terms)) folders.add(seg);
                    if (idx < 0) break;
                    idx = dirPart.indexOf('/', idx + 1);
                }
                // Images match on their whole path under the current folder, so a term can hit a
                // folder name as well as the file name.
                if (matchesAll(rest, terms)) matches.add(full);
            }
            // The TreeSet keeps folders sorted and listed once each, and they come before the
            // images.
            for (String f : folders) entries.add(new Entry(1, baseName(f), prefix + f));
            // The label includes the parent folder, such as eyes/open.png, because search results
            // can come from different folders.
            for (String full : matches)
                entries.add(new Entry(2, baseName(parentDir(full)) + "/" + baseName(full), full));
        } else {
            /* MODO NAVEGACAO normal. */
            if (!currentDir.isEmpty())
                entries.add(new Entry(0, "..", parentDir(currentDir)));
            Set<String> folders = new TreeSet<String>();
            List<String> images = new ArrayList<String>();
            for (String full : all) {
                if (!full.startsWith(prefix)) continue;
                String rest = full.substring(prefix.length());
                // The first slash separates direct images from subfolders; a deeper image only
                // adds its first folder name.
                int slash = rest.indexOf('/');
                if (slash < 0) images.add(full);
                else folders.add(rest.substring(0, slash));
            }
            for (String f : folders) entries.add(new Entry(1, f, prefix + f));
            for (String img : images) entries.add(new Entry(2, baseName(img), img));
        }

        // Ceiling division: 7 entries in 3 columns make 3 rows.
        int rows = (entries.size() + cols - 1) / cols;
        // The visible area is the height minus 46 on top and 36 below; with height 300 that is
        // 218, so 3 rows of 94 give maxScroll 282 - 218 = 64.
        maxScroll = Math.max(0, rows * (cell + pad) - (field_146295_m - listTop - 36));
        // A smaller result set can leave the old offset past the end, so it is clamped.
        if (scrollY > maxScroll) scrollY = maxScroll;
    }

    /** true se existe alguma coisa abaixo desta pasta (evita navegar para vazia). */
    private boolean hasContent(String dir) {
        // Used by init to climb out of a folder that no longer holds any image.
        for (String full : all) if (full.startsWith(dir + "/")) return true;
        return false;
    }

    private static String parentDir(String dir) {
        // A path without a slash has the root as its parent.
        int i = dir.lastIndexOf('/'); return (i < 0) ? "" : dir.substring(0, i);
    }

    private static String baseName(String path) {
        int i = path.lastIndexOf('/'); return (i < 0) ? path : path.substring(i + 1);
    }

    /** Lista PNGs em assets/vnmod/textures/ (recursivo) lendo a fonte real.
        Tambem le o JAR da propria classe. */
    private static List<String> listImages() {
        Set<String> found = new TreeSet<String>();
        // getResources is given the folder name without the trailing slash.
        String dir = BASE.substring(0, BASE.length() - 1); /* sem barra final */
        try {
            ClassLoader cl = ImagePickerScreen.class.getClassLoader();
            // Every class-path entry that holds that folder is scanned, whether it is a plain
            // folder or a JAR.
            Enumeration<URL> urls = cl.getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File root = new File(url.toURI());
                    scanFolder(root, root, found);
                } else {
                    // Non-file URLs go to scanJarUrl, which ignores anything that is not jar.
                    scanJarUrl(url, found);
                }
            }
            /* JAR da propria classe. */
            URL cls = cl.getResource(ImagePickerScreen.class.getName().replace('.', '/') + ".class");
            if (cls != null) scanJarUrl(cls, found);
        } catch (Exception e) {
            // Errors are printed and the paths found so far are still returned, so a failing
            // source can leave a partial list.
            e.printStackTrace();
        }
        // TreeSet order keeps the list sorted by path.
        return new ArrayList<String>(found);
    }

    /** Se url for jar:file:...!/resto, lista as textures dentro desse JAR. */
    private static void scanJarUrl(URL url, Set<String> found) throws Exception {
        if (!"jar".equals(url.getProtocol())) return;
        // For a jar URL the path is the inner file URL, then an exclamation mark, then the entry
        // name.
        String full = url.getPath(); /* file:/path/m.jar!/recurso */
        int bang = full.indexOf('!');
        URL jarUrl = new URL(full.substring(0, bang));
        scanJarFile(new File(jarUrl.toURI()), found);
    }

    private static void scanJarFile(File jarFile, Set<String> found) throws Exception {
        // Closed in the finally block even when reading the entries fails.
        ZipFile zip = new ZipFile(jarFile);
        try {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                String n = ze.getName();
                if (ze.isDirectory()) continue;
                // Only files under BASE that end in .png, in any letter case, are counted, and
                // they are stored without the BASE prefix.
                if (n.startsWith(BASE) && n.toLowerCase().endsWith(".png"))
                    found.add(n.substring(BASE.length()));
            }
        } finally { zip.close(); }
    }

    private static void scanFolder(File root, File dir, Set<String> found) {
        File[] files = dir.listFiles();
        // listFiles gives null for unreadable or non-folder paths, and such a folder is skipped.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) scanFolder(root, f, found);
            else if (f.getName().toLowerCase().endsWith(".png")) {
                // URI relativize gives a slash-separated path under the scanned root, the same
                // form as the JAR entries.
                String rel = root.toURI().relativize(f.toURI()).getPath();
                found.add(rel); /* ja relativo a textures/ */
            }
        }
    }

    /**
     * The next init rescans the sources.
     */
    public static void clearCache() { cache = null; }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int w = Mouse.getEventDWheel();
        // Each wheel event moves half a cell, 42 pixels, against the wheel direction.
        if (w != 0) setScrollY(scrollY - (Integer.signum(w) * (cell / 2)));
    }

    private void setScrollY(int y) { scrollY = (y < 0) ? 0 : (y > maxScroll ? maxScroll : y); }

    @Override
    protected void func_73864_a(int mx, int my, int btn) {
        super.func_73864_a(mx, my, btn);
        // Both text fields see every click first, so focus can move between them even when the
        // click then lands elsewhere.
        linkField.func_146192_a(mx, my, btn);
        buscaField.func_146192_a(mx, my, btn);
        // Only the left button picks, drags or navigates.
        if (btn != 0) return;

        /* Barra de rolagem. */
        int[] bar = barBounds();
        // The hit test covers the thumb span, not the whole track, so a click on the empty track
        // does nothing.
        if (mx >= field_146294_l - margin - barW && mx <= field_146294_l - margin
                && my >= bar[0] && my <= bar[1]) { barDragging = true; barGrab = my - bar[0]; return; }

        /* Migalhas. */
        for (int i = 0; i < crumbHit.size(); i++) {
            int[] h = crumbHit.get(i);
            if (my >= 28 && my <= 40 && mx >= h[0] && mx <= h[1]) { navigateTo(crumbDir.get(i)); return; }
        }

        /* Celula clicada. */
        int h = cellAt(mx, my);
        // cellAt gives -1 outside the grid band.
        if (h >= 0) {
            Entry en = entries.get(h);
            if (en.type == 2) {
                listener.onPicked(en.payload);
                // The listener runs before the return screen is shown.
                field_146297_k.func_147108_a(returnTo);
            } else navigateTo(en.payload); /* pasta ou ".." */
        }
    }

    @Override
    protected void func_146273_a(int mx, int my, int btn, long time) {
        // Without overflow there is nothing to drag.
        if (barDragging && maxScroll > 0) {
            int trackH = field_146295_m - listTop - 36;
            int thumbLen = barLength(trackH);
            // The thumb top is measured from the track top; with range 50 and maxScroll 64, a
            // thumb top 25 below the track gives round(0.5 * 64) = 32.
            int t = my - barGrab - listTop;
            int range = trackH - thumbLen;
            // range is zero when the thumb fills the track, so the division is skipped.
            if (range > 0) setScrollY(Math.round((float) t / range * maxScroll));
        }
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        super.func_146286_b(mx, my, state);
        // Releasing the left button ends any drag.
        if (state == 0) barDragging = false;
    }

    @Override
    protected void func_73869_a(char key, int code) {
        // Escape first clears a non-empty search and only closes the screen when the box is
        // already empty.
        if (code == Keyboard.KEY_ESCAPE) {
            if (buscaField.func_146179_b().isEmpty()) field_146297_k.func_147108_a(returnTo);
            else { buscaField.func_146180_a(""); scrollY = 0; rebuildEntries(); }
            return;
        }
        if (linkField.func_146206_l() && code == Keyboard.KEY_RETURN) { confirmLink(); return; }
        if (buscaField.func_146206_l() && code == Keyboard.KEY_RETURN) {
            /* ENTER na pesquisa: escolhe a imagem UNICA se o filtro
             * estrangular tudo ate 1 imagem. */
            String only = null;
            for (Entry en : entries) {
                if (en.type != 2) continue;
                // A second image means the filter is ambiguous, so Enter does nothing; folder
                // cells are not counted.
                if (only != null) return; /* mais de uma: ambiguo */
                only = en.payload;
            }
            if (only != null) {
                listener.onPicked(only);
                field_146297_k.func_147108_a(returnTo);
            }
            return;
        }
        // Keys go to both fields; under GuiTextField's usual behaviour a field only takes them
        // while focused.
        linkField.func_146201_a(key, code);
        String before = buscaField.func_146179_b();
        buscaField.func_146201_a(key, code);
        // Only a real change in the search text resets scrolling and rebuilds, so cursor keys
        // leave the grid as it is.
        if (!before.equals(buscaField.func_146179_b())) { scrollY = 0; rebuildEntries(); }
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Cancel returns without calling the listener.
        if (b.field_146127_k == 0) field_146297_k.func_147108_a(returnTo);
        if (b.field_146127_k == 1) confirmLink();
    }

    /**
     * Updates both fields each tick.
     */
    @Override public void func_73876_c() { linkField.func_146178_a(); buscaField.func_146178_a(); }
    @Override public boolean func_73868_f() { return false; }
    /**
     * Turns off the key repeat that init turned on.
     */
    @Override public void func_146281_b() { Keyboard.enableRepeatEvents(false); }

    private void confirmLink() {
        String link = linkField.func_146179_b().trim();
        // An optional url: prefix is stripped and later added back, so a value typed with or
        // without it ends up with exactly one url: prefix.
        if (link.startsWith("url:")) link = link.substring(4).trim();
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            // Anything that is not http or https turns the field text red and keeps the screen
            // open.
            linkField.func_146193_g(0xFF5555); return;
        }
        String url = "url:" + link;
        // bindImage gets the same url: value that the listener receives, before the listener runs.
        UrlImageCache.bindImage(url);
        listener.onPicked(url);
        field_146297_k.func_147108_a(returnTo);
    }

    private int cellAt(int mx, int my) {
        // Outside the grid, in the header above listTop or in the footer band, no cell counts,
        // even when a scrolled cell lies under the covering bars.
        if (mx < gridLeft || mx > gridRight || my < listTop || my > field_146295_m - 30) return -1;
        for (int i = 0; i < entries.size(); i++) {
            int[] b = cellBounds(i);
            if (mx >= b[0] && mx <= b[0]+cell && my >= b[1] && my <= b[1]+cell) return i;
        }
        return -1;
    }

    private int[] cellBounds(int i) {
        int c = i % cols, r = i / cols;
        // The column is i mod cols and the row is i div cols; scrollY moves all rows up.
        return new int[] { gridLeft + c*(cell+pad), listTop + r*(cell+pad) - scrollY };
    }

    private int barLength(int trackH) {
        int rows = (entries.size() + cols - 1) / cols;
        int total = Math.max(1, rows * (cell + pad));
        // The thumb is the track height times the visible share, at least 24 pixels; with track
        // 218 and total 282 that is 47524 / 282 = 168.
        return (maxScroll <= 0) ? trackH : Math.max(24, trackH * trackH / total);
    }

    private int[] barBounds() {
        int trackH = field_146295_m - listTop - 36;
        int thumbLen = barLength(trackH);
        // The thumb top moves linearly from listTop to listTop + trackH - thumbLen as scrollY goes
        // from 0 to maxScroll.
        int y = (maxScroll <= 0) ? listTop : listTop + Math.round((float) scrollY / maxScroll * (trackH - thumbLen));
        return new int[] { y, y + thumbLen };
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        func_146276_q_();
        // When no PNG was found at all, only this message and the buttons are drawn.
        if (all.isEmpty()) {
            func_73732_a(field_146289_q, "\u00a7cNenhum PNG em " + BASE, field_146294_l/2, field_146295_m/2, 0xFFFFFF);
            super.func_73863_a(mx, my, pt); return;
        }
        hoverPath = null;
        for (int i = 0; i < entries.size(); i++) {
            int[] b = cellBounds(i);
            int x = b[0], y = b[1];
            // Cells wholly above the list top or below the footer are skipped.
            if (y + cell < listTop || y > field_146295_m - 30) continue;
            Entry en = entries.get(i);
            boolean hover = mx >= x && mx <= x+cell && my >= y && my <= y+cell
                && my >= listTop && my <= field_146295_m - 30;
            // The .. cell never sets hoverPath, so no path is shown for it.
            if (hover && en.type != 0) hoverPath = en.payload;
            func_73734_a(x-1, y-1, x+cell+1, y+cell+1, hover ? 0xFF55D7FF : 0xFF333333);
            if (en.type == 2) {
                func_73734_a(x, y, x+cell, y+cell, 0xFF101010);
                int tsz = cell - 18, tx = x + (cell - tsz)/2, ty = y + 4;
                drawThumbnail(en.payload, tx, ty, tsz, tsz);
                func_73732_a(field_146289_q, truncateLabel(en.label, 15), x + cell/2, y + cell - 11, 0xFFCCCCCC);
            } else {
                func_73734_a(x, y, x+cell, y+cell, 0xFF1B2733);
                String tag = (en.type == 0) ? "\u00a7e<<" : "\u00a7e[ ]";
                func_73732_a(field_146289_q, tag, x + cell/2, y + cell/2 - 12, 0xFFFFFF);
                func_73732_a(field_146289_q, truncateLabel(en.label, 14), x + cell/2, y + cell - 12, 0xFFE8E8E8);
            }
        }

        // The header and footer bands are drawn after the cells so they cover partly visible
        // cells.
        func_73734_a(0, 0, field_146294_l, listTop, 0xCC101010);
        func_73734_a(0, field_146295_m - 30, field_146294_l, field_146295_m, 0xCC101010);

        drawBreadcrumbs(mx, my);
        drawScrollBar(my);

        String layerName = (targetLayer==1)?"Eyes" : (targetLayer==2)?"Mouth"
                      : (targetLayer>=3)?"Parte extra" : "Body";
        func_73731_b(field_146289_q, "\u00a77destino: \u00a7f" + layerName, margin, 8, 0xFFFFFF);

        if (hoverPath != null) {
            String info = "\u00a77" + hoverPath;
            func_73731_b(field_146289_q, info, field_146294_l - margin - field_146289_q.func_78256_a(info), 8, 0xFFFFFF);
        } else if (searchTerms() != null) {
            int found = 0;
            for (Entry en : entries) if (en.type == 2) found++;
            String info = (found == 0) ? "\u00a77Nada encontrado" : ("\u00a77" + found + " imagem(ns)");
            func_73731_b(field_146289_q, info, field_146294_l - margin - field_146289_q.func_78256_a(info), 8, 0xFFFFFF);
        }

        buscaField.func_146194_f();
        // The placeholder is drawn only while the search box is empty.
        if (buscaField.func_146179_b().isEmpty())
            func_73731_b(field_146289_q, "\u00a78Pesquisar imagem...", buscaField.field_146209_f + 4, 30, 0xFFFFFF);

        linkField.func_146194_f();
        // The link hint is hidden while the field has focus.
        if (linkField.func_146179_b().isEmpty() && !linkField.func_146206_l())
            func_73731_b(field_146289_q, "\u00a78ou cole um link (png/jpg)...", 16, field_146295_m - 20, 0xFFFFFF);

        // The base class draws the buttons last, above everything else.
        super.func_73863_a(mx, my, pt);
    }

    /** Migalhas de pasta; o ultimo (atual) nao destaca com o mouse por cima. */
    private final List<int[]> crumbHit = new ArrayList<int[]>();
    /**
     * Parallel to crumbHit: entry i holds the folder for the crumb whose x span is crumbHit entry
     * i.
     */
    private final List<String> crumbDir = new ArrayList<String>();

    private void drawBreadcrumbs(int mx, int my) {
        crumbHit.clear(); crumbDir.clear();
        List<String> labels = new ArrayList<String>();
        List<String> dirs = new ArrayList<String>();
        // The first crumb is always the textures root.
        labels.add("textures"); dirs.add("");
        if (!currentDir.isEmpty()) {
            String acc = "";
            for (String part : currentDir.split("/")) {
                // Builds each crumb's full folder: chars/ana gives textures, then chars for chars,
                // then ana for chars/ana.
                acc = acc.isEmpty() ? part : (acc + "/" + part);
                labels.add(part); dirs.add(acc);
            }
        }
        int x = margin, y = 30;
        for (int i = 0; i < labels.size(); i++) {
            boolean current = (i == labels.size() - 1);
            String text = (current ? "\u00a7f" : "\u00a7b") + labels.get(i);
            // Width is measured without the colour codes so the hit span matches the drawn text.
            int w = field_146289_q.func_78256_a(text.replace("\u00a7f", "").replace("\u00a7b", ""));
            // The current crumb never highlights, but clicking it reloads the same folder with the
            // search cleared.
            boolean hover = my >= y - 2 && my <= y + 10 && mx >= x && mx <= x + w;
            func_73731_b(field_146289_q, hover && !current ? ("\u00a7e" + labels.get(i)) : text, x, y, 0xFFFFFF);
            crumbHit.add(new int[]{ x, x + w }); crumbDir.add(dirs.get(i));
            x += w;
            // The separator width is measured on the plain ' / ' text.
            if (!current) { func_73731_b(field_146289_q, " \u00a78/ ", x, y, 0xFFFFFF); x += field_146289_q.func_78256_a(" / "); }
        }
    }

    private void drawScrollBar(int mouseY) {
        int x1 = field_146294_l - margin - barW, trackH = field_146295_m - listTop - 36;
        func_73734_a(x1, listTop, x1 + barW, listTop + trackH, 0x55000000);
        int[] thumb = barBounds();
        boolean hover = mouseY >= thumb[0] && mouseY <= thumb[1];
        int color = (barDragging || hover) ? 0xFF55D7FF : 0xFF888888;
        func_73734_a(x1, thumb[0], x1 + barW, thumb[1], color);
    }

    /**
     * Keeps n - 2 characters and adds two dots: a 21-character name with n at 15 becomes its first
     * 13 characters plus two dots.
     */
    private String truncateLabel(String s, int n) { return (s.length() <= n) ? s : s.substring(0, n - 2) + ".."; }

    private void drawThumbnail(String path, int x, int y, int w, int h) {
        try {
            // When bindImage returns false, a '...' placeholder is drawn instead of the image.
            if (!UrlImageCache.bindImage(path)) { field_146289_q.func_78276_b("...", x + w/2 - 4, y + h/2 - 4, 0xFFAAAAAA); return; }
            GL11.glColor4f(1f,1f,1f,1f);
            Tessellator t = Tessellator.field_78398_a;
            // Draws one quad with UV 0 to 1, so the whole texture in use is stretched into the
            // square thumbnail.
            t.func_78382_b();
            t.func_78374_a(x,   y+h, 0, 0, 1);
            t.func_78374_a(x+w, y+h, 0, 1, 1);
            t.func_78374_a(x+w, y,   0, 1, 0);
            t.func_78374_a(x,   y,   0, 0, 0);
            t.func_78381_a();
        } catch (Exception e) {
            // Any exception while binding or drawing shows a red ? for that cell only.
            field_146289_q.func_78276_b("?", x + w/2, y + h/2, 0xFFFF5555);
        }
    }
}
