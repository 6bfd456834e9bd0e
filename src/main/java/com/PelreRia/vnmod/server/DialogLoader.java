package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.Choice;
import com.PelreRia.vnmod.Condition;
import com.PelreRia.vnmod.DialogFrame;
import com.PelreRia.vnmod.ImagePlacement;
import com.PelreRia.vnmod.Route;
import com.PelreRia.vnmod.Scenario;
import com.PelreRia.vnmod.SoundAction;
import com.PelreRia.vnmod.SpriteLayer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;

import org.apache.commons.io.FileUtils;

/**
 * Loads and validates dialog scenarios from the file system at runtime, so dialogs
 * can be changed without rebuilding the mod.
 * <p>
 * Dialogs live in the server folder, in {@code config/vnmod/}. Subfolders are
 * allowed ({@code carcara/inicial.json}) and referenced with a {@code /} in the name.
 * Files are re-read only when their last-modified time/size changes.
 */
public final class DialogLoader {

    public static final String FOLDER = "config/vnmod";
    /** Pasta antiga (dentro do save). Seus arquivos sao copiados para {@link #FOLDER}
     *  na primeira inicializacao, para nao perder os dialogos de versoes anteriores. */
    public static final String OLD_WORLD_FOLDER = "vn_dialogs";
    /**
     * The cap is 2 * 1024 * 1024 = 2097152 bytes.
     */
    private static final long MAX_FILE_BYTES = 2 * 1024 * 1024; // 2 MB
    /** One path segment: letters, digits, _ and -. No dots, so no "json" tricks or traversal. */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_\\-]+");

    private static final Gson GSON = new Gson();
    /**
     * The key is the file's absolute path, so a locale copy is a separate entry. Entries stay
     * until invalidateCache or clearCache removes them.
     */
    private static final Map<String, CacheEntry> CACHE = new HashMap<String, CacheEntry>();

    private DialogLoader() {
    }

    /** A validated dialog, ready to send to a player. */
    public static final class LoadedDialog {
        public final String name;   // path without ".json"
        public final Scenario scene;
        /** The scenario re-serialized by Gson, without the server-only keys. */
        public final String json;

        LoadedDialog(String name, Scenario scene, String json) {
            this.name = name;
            this.scene = scene;
            this.json = json;
        }
    }

    /** A dialog that could not be loaded. The message explains why. */
    public static final class DialogException extends Exception {
        public DialogException(String message) {
            super(message);
        }
    }

    private static final class CacheEntry {
        final long lastModified;
        final long length;
        final LoadedDialog loaded;

        CacheEntry(long lastModified, long length, LoadedDialog loaded) {
            this.lastModified = lastModified;
            this.length = length;
            this.loaded = loaded;
        }
    }

    /** @return a pasta de dialogos do servidor (config/vnmod/), criada se preciso. Null antes do servidor iniciar. */
    public static File getDialogFolder() {
        // Null here means the server has not started. Public callers turn that into the "Servidor
        // ainda nao iniciado" error.
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return null;
        }
        // a pasta fica relativa a raiz do servidor, ao lado de config/
        File folder = server.func_71209_f(FOLDER);
        // The folder is created on demand, so listing and loading work on a first run with no
        // dialogs.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /** Copia os .json da pasta antiga (vn_dialogs/ dentro do save) para config/vnmod/,
     *  SEM sobrescrever nada que ja exista la. Roda uma vez (um marcador fica na pasta antiga
     *  depois de copiada). Nao apaga a pasta antiga: o admin apaga quando quiser. */
    public static void migrateOldFolder() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;
        File oldFolder = new File(server.func_71218_a(0).func_72860_G().func_75765_b(), OLD_WORLD_FOLDER);
        // The marker is written only after the copy finishes. If copying throws, the next start
        // retries, and files already copied are skipped because existing targets are never
        // overwritten.
        File marker = new File(oldFolder, "LEIA-ME_movido_para_config_vnmod.txt");
        if (!oldFolder.isDirectory() || marker.exists()) {
            return; // nada a migrar, ou ja migrou
        }
        File target = getDialogFolder();
        // This one-element array acts as a counter shared across the recursive calls.
        int[] copied = {0};
        try {
            copyMissingFiles(oldFolder, target, copied);
            FileUtils.writeStringToFile(marker,
                    "Os dialogos agora ficam em config/vnmod/ na pasta do servidor.\n"
                            + "Esta pasta foi copiada para la (nada foi sobrescrito) e pode ser apagada.\n",
                    "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs even after an IOException, so it reports the files copied before the failure.
        System.out.println("[VNMOD] " + copied[0] + " arquivo(s) de " + oldFolder + " copiados para " + target);
    }

    /** Copia recursivamente so os arquivos que ainda nao existem no destino. */
    private static void copyMissingFiles(File from, File to, int[] copied) throws IOException {
        File[] children = from.listFiles();
        if (children == null) return;
        for (File child : children) {
            File dest = new File(to, child.getName());
            if (child.isDirectory()) {
                copyMissingFiles(child, dest, copied);
            } else if (!dest.exists() && !child.getName().startsWith("LEIA-ME")) {
                FileUtils.copyFile(child, dest);
                copied[0]++;
            }
        }
    }

    /**
     * Normalizes a dialog name as typed by a player: trims, accepts either "/" or "\" as
     * separator, drops a trailing ".json" and surrounding slashes; case is kept. Returns null
     * if the name is empty, longer than 200 characters, or any segment contains characters
     * outside [A-Za-z0-9_-] (which also rejects traversal and absolute paths).
     */
    public static String normalizeName(String input) {
        if (input == null) {
            return null;
        }
        String name = input.trim().replace('\\', '/');
        // ".json" is matched case-insensitively and stripped before the slashes are trimmed. For
        // example, " arc1\\intro.JSON " becomes "arc1/intro", and "/a/.json" becomes "a".
        if (name.toLowerCase().endsWith(".json")) {
            name = name.substring(0, name.length() - 5);
        }
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        // The 200-character limit applies after trimming and stripping, so "x.json" with 200 x's
        // is still accepted.
        if (name.isEmpty() || name.length() > 200) {
            return null;
        }
        // The -1 limit keeps empty segments, so "a//b" fails the pattern (which needs at least one
        // character) instead of collapsing to "a/b".
        for (String segment : name.split("/", -1)) {
            if (!SEGMENT.matcher(segment).matches()) {
                return null;
            }
        }
        return name;
    }

    /** Resolves the file behind a normalized name, or throws if it escapes the dialog folder. */
    private static File resolveDialogFile(File folder, String name) throws DialogException {
        File file = new File(folder, name + ".json");
        try {
            // The trailing separator stops a sibling such as "vnmod2" from passing as a prefix of
            // "vnmod". Canonical paths follow symlinks, so a link that points outside the folder
            // is refused.
            String root = folder.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(root)) {
                throw new DialogException("Caminho nao permitido: " + name);
            }
            return file;
        } catch (IOException e) {
            throw new DialogException("Caminho invalido: " + name);
        }
    }

    /** Caminho (dentro da pasta de dialogos) de um dialogo pelo nome, ou exception se o nome
     *  for invalido/escapar da pasta. */
    public static File dialogFile(String rawName) throws DialogException {
        String name = normalizeName(rawName);
        if (name == null) {
            throw new DialogException("Nome invalido: " + rawName
                    + " (use letras, numeros, _ e -, com / para pastas)");
        }
        File folder = getDialogFolder();
        if (folder == null) {
            throw new DialogException("Servidor ainda nao iniciado.");
        }
        return resolveDialogFile(folder, name);
    }

    /** Resolve uma PASTA relativa a pasta de dialogos, no disco. {@code null} = a raiz. Nome
     *  invalido ou escapando da pasta -> exception. */
    public static File folderFile(String rawFolder) throws DialogException {
        File root = getDialogFolder();
        if (root == null) {
            throw new DialogException("Servidor ainda nao iniciado.");
        }
        // A blank value means the root folder. "/" is not blank, so it reaches normalizeName,
        // becomes empty and is refused.
        if (rawFolder == null || rawFolder.trim().isEmpty()) {
            return root;
        }
        String name = normalizeName(rawFolder);
        if (name == null) {
            throw new DialogException("Pasta invalida: " + rawFolder);
        }
        File folder = new File(root, name);
        try {
            // This uses the same separator-suffixed prefix test as resolveDialogFile, and the root
            // folder itself is never returned by this branch.
            if (!folder.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new DialogException("Caminho nao permitido: " + rawFolder);
            }
            return folder;
        } catch (IOException e) {
            throw new DialogException("Caminho invalido: " + rawFolder);
        }
    }

    /** Lists the subfolders of the dialog folder (relative names, recursive), up to {@code limit}. */
    public static List<String> listFolders(int limit) {
        List<String> names = new ArrayList<String>();
        File folder = getDialogFolder();
        if (folder != null) {
            collectDialogs(folder, "", names, limit, 0);
        }
        return names;
    }

    private static void collectDialogs(File dir, String prefix, List<String> out, int limit, int depth) {
        File[] children = dir.listFiles();
        // Depth 0 is the root. Subfolders of a folder at depth 8 are still added, so listed paths
        // reach 9 segments.
        if (children == null || depth > 8) {
            return;
        }
        // Sorting makes the order fixed, and with it which entries survive the limit. Parents come
        // before their own subfolders.
        Arrays.sort(children);
        for (File child : children) {
            // The limit is checked before each add, so a limit of 0 returns an empty list.
            if (out.size() >= limit) {
                return;
            }
            if (child.isDirectory() && SEGMENT.matcher(child.getName()).matches()) {
                out.add(prefix + child.getName());
                collectDialogs(child, prefix + child.getName() + "/", out, limit, depth + 1);
            }
        }
    }

    /** Drops the cached copy of one dialog, so the next load re-reads it from disk. */
    public static void invalidateCache(File file) {
        // The key must be the absolute path that loadDialog used, so pass the File from
        // dialogFile. The CNPC index is cleared entirely, not just for this file.
        CACHE.remove(file.getAbsolutePath());
        // o indice do CNPC tambem e descartado
        CnpcDialogIndex.clearIndex();
    }

    /** Loads a dialog in the player's client language when one exists in a locale subfolder
     *  ({@code <locale>/<name>.json}), otherwise the base file. pt_BR always uses the base
     *  file. The translated scenario keeps the base name. */
    public static LoadedDialog loadForPlayer(EntityPlayer player, String rawName)
            throws DialogException {
        String language = PlayerLanguage.getLanguage(player);
        // pt_BR never looks in a pt_BR/ subfolder.
        if (PlayerLanguage.PADRAO.equals(language)) {
            return loadDialog(rawName);
        }
        String name = normalizeName(rawName);
        if (name == null) {
            // An invalid name goes through loadDialog only to raise its usual error message.
            return loadDialog(rawName);
        }
        File root = getDialogFolder();
        // Only an existing translation is used, and a missing one falls back to the base file
        // silently. A translation that exists but is invalid throws instead of falling back.
        if (root != null && resolveDialogFile(root, language + "/" + name).isFile()) {
            LoadedDialog translated = loadDialog(language + "/" + name);
            // mantem o nome base, mas usa o cenario traduzido
            return new LoadedDialog(name, translated.scene, translated.json);
        }
        return loadDialog(rawName);
    }

    /**
     * Loads and validates the dialog {@code rawName}, relative to the dialog folder
     * (".json" optional, "/" or "\" as separator).
     *
     * @throws DialogException if the name is invalid, the file is missing, too large,
     *                         unreadable, malformed, or breaks any scenario rule.
     */
    public static LoadedDialog loadDialog(String rawName) throws DialogException {
        String name = normalizeName(rawName);
        if (name == null) {
            throw new DialogException("Nome de dialogo invalido: " + rawName
                    + " (use letras, numeros, _ e -, com / para pastas)");
        }
        File folder = getDialogFolder();
        if (folder == null) {
            throw new DialogException("Servidor ainda nao iniciado.");
        }
        File file = resolveDialogFile(folder, name);
        if (!file.isFile()) {
            throw new DialogException("Dialogo nao encontrado: " + name);
        }
        long length = file.length();
        // The size is checked before the cache lookup. A file that grows past the cap is refused
        // even if an older copy is cached. 3145728 bytes reports as "3072 KB".
        if (length > MAX_FILE_BYTES) {
            throw new DialogException("Dialogo muito grande (" + (length / 1024) + " KB): " + name);
        }

        String key = file.getAbsolutePath();
        CacheEntry cached = CACHE.get(key);
        // A hit needs both mtime and size unchanged, so a rewrite that changes the size is caught
        // even within the same timestamp. The cached LoadedDialog and its Scenario are shared by
        // every caller, so changing them changes the cache.
        if (cached != null && cached.lastModified == file.lastModified() && cached.length == length) {
            return cached.loaded;
        }

        String text;
        try {
            text = FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            throw new DialogException("Nao foi possivel ler " + name + ": " + e.getMessage());
        }

        Scenario scene;
        try {
            // Gson returns null for an empty or blank file instead of throwing, and
            // validateScenario reports that as "Arquivo vazio".
            scene = GSON.fromJson(text, Scenario.class);
        } catch (JsonParseException e) {
            throw new DialogException("JSON invalido em " + name + ": " + errorMessage(e));
        }
        // Validation fills defaults into the scene in place, so it must run before serialize: the
        // JSON sent to players then carries "" and empty lists instead of missing keys.
        validateScenario(name, scene);

        LoadedDialog loaded = new LoadedDialog(name, scene, serialize(scene));
        // Only validated dialogs are cached. A broken file is re-read and re-reported on every
        // load until it is fixed.
        CACHE.put(key, new CacheEntry(file.lastModified(), length, loaded));
        return loaded;
    }

    /** Applies the structural rules, defaults the optional fields of authored files,
     *  and refuses anything that could break a player's client. */
    static void validateScenario(String name, Scenario scene) throws DialogException {
        if (scene == null) {
            throw new DialogException("Arquivo vazio: " + name);
        }
        // Frames are defaulted here, before any later loop, because the id and choice checks below
        // read frame.id and frame.choices without null tests.
        if (scene.frames == null || scene.frames.isEmpty()) {
            throw new DialogException("O dialogo " + name + " nao tem nenhum frame.");
        }
        for (int i = 0; i < scene.frames.size(); i++) {
            DialogFrame frame = scene.frames.get(i);
            if (frame == null) {
                throw new DialogException("Frame " + (i + 1) + " vazio em " + name);
            }
            if (frame.id == null) {
                frame.id = "";
            }
            if (frame.speaker == null) {
                frame.speaker = "";
            }
            if (frame.text == null) {
                frame.text = "";
            }
            // textSpeed is clamped to the range 0..1000.
            if (frame.textSpeed < 0) {
                frame.textSpeed = 0;
            }
            if (frame.textSpeed > 1000) {
                frame.textSpeed = 1000;
            }
            if (frame.body == null) {
                frame.body = new ImagePlacement();
            }
            if (frame.body.texture == null) {
                frame.body.texture = "";
            }
            frame.eyes = normalizeLayer(frame.eyes);
            frame.mouth = normalizeLayer(frame.mouth);
            if (frame.choices == null) {
                frame.choices = new ArrayList<Choice>();
            }
            if (frame.layers == null) {
                frame.layers = new ArrayList<SpriteLayer>();
            }
            // The count is checked before the layers are normalized, so null entries still count
            // toward the limit.
            if (frame.layers.size() > MAX_LAYERS) {
                throw new DialogException("Mais de " + MAX_LAYERS + " camadas extras no frame "
                        + (i + 1) + " de " + name);
            }
            for (int l = 0; l < frame.layers.size(); l++) {
                frame.layers.set(l, normalizeLayer(frame.layers.get(l)));
            }
        }

        // duplicate ids make goto/open ambiguous: refuse them instead of guessing
        Set<String> ids = new HashSet<String>();
        // Ids are compared trimmed, and empty ids are exempt, so any number of frames may have no
        // id.
        for (int i = 0; i < scene.frames.size(); i++) {
            String id = scene.frames.get(i).id.trim();
            if (!id.isEmpty() && !ids.add(id)) {
                throw new DialogException("id de frame repetido \"" + id + "\" em " + name);
            }
        }

        for (int i = 0; i < scene.frames.size(); i++) {
            List<Choice> choices = scene.frames.get(i).choices;
            String where = name + ", frame " + (i + 1);
            if (choices.size() > MAX_CHOICES) {
                throw new DialogException("Mais de " + MAX_CHOICES + " opcoes em " + where);
            }
            for (int j = 0; j < choices.size(); j++) {
                Choice choice = choices.get(j);
                if (choice == null) {
                    throw new DialogException("Opcao " + (j + 1) + " vazia em " + where);
                }
                if (choice.text == null) {
                    choice.text = "";
                }
                if (choice.actions == null) {
                    choice.actions = new ArrayList<SoundAction>();
                }
                // Choices are the only context allowed every action type.
                validateActions(scene, choice.actions, where + ", opcao " + (j + 1), ACTION_TYPES);
                if (choice.conditions == null) {
                    choice.conditions = new ArrayList<Condition>();
                }
                validateConditions(choice.conditions, where + ", opcao " + (j + 1));
            }
        }

        if (scene.routes == null) {
            scene.routes = new ArrayList<Route>();
        }
        for (int i = 0; i < scene.routes.size(); i++) {
            Route route = scene.routes.get(i);
            String where = name + ", rota " + (i + 1);
            if (route == null) {
                throw new DialogException("Rota vazia em " + where);
            }
            if (route.conditions == null) {
                route.conditions = new ArrayList<Condition>();
            }
            validateConditions(route.conditions, where);
            // normalizeName(null) is null, so a route with no "open" is refused. The stored
            // route.open is left as written, not normalized.
            if (normalizeName(route.open) == null) {
                throw new DialogException("Dialogo invalido \"" + route.open + "\" em " + where);
            }
        }

        if (scene.onOpen == null) {
            scene.onOpen = new ArrayList<SoundAction>();
        }
        if (scene.onEnd == null) {
            scene.onEnd = new ArrayList<SoundAction>();
        }
        if (scene.onEscape == null) {
            scene.onEscape = new ArrayList<SoundAction>();
        }
        // onOpen may not navigate at all. onEnd and onEscape may open another dialog but never
        // goto, next, close or cnpc_opcao.
        validateActions(scene, scene.onOpen, name + ", ao abrir", EFFECT_TYPES);
        validateActions(scene, scene.onEnd, name + ", ao terminar", END_TYPES);
        validateActions(scene, scene.onEscape, name + ", ao fechar", END_TYPES);
    }

    /** Actions allowed at dialog start: no navigation. */
    private static final Set<String> EFFECT_TYPES =
            new HashSet<String>(Arrays.asList("command", "message", "sound"));
    /** Actions allowed when the dialog ends or is closed. */
    private static final Set<String> END_TYPES =
            new HashSet<String>(Arrays.asList("command", "message", "sound", "open"));

    /** All types a condition may use. */
    public static final Set<String> CONDITION_TYPES =
            new HashSet<String>(Arrays.asList("op", "permission", "item", "score", "level",
                    "dialogo", "quest", "cnpc_disponivel"));

    /** Safety caps, so a broken file cannot turn into unbounded work per player. */
    private static final int MAX_CONDITIONS = 16;
    private static final int MAX_CHOICES = 9;
    private static final int MAX_LAYERS = 16;
    private static final int MAX_ACTIONS = 64;

    private static void validateConditions(List<Condition> conditions, String where) throws DialogException {
        if (conditions.size() > MAX_CONDITIONS) {
            throw new DialogException("Mais de " + MAX_CONDITIONS + " condicoes em " + where);
        }
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = conditions.get(i);
            String whereCondition = where + ", condicao " + (i + 1);
            if (condition == null) {
                throw new DialogException("Condicao vazia em " + whereCondition);
            }
            // Type and value are normalized in place, so later checks and the serialized scene see
            // the trimmed, lowercased type.
            condition.type = condition.type == null ? "" : condition.type.trim().toLowerCase();
            condition.value = condition.value == null ? "" : condition.value.trim();
            if (!CONDITION_TYPES.contains(condition.type)) {
                throw new DialogException("Tipo de condicao desconhecido \"" + condition.type + "\" em "
                        + whereCondition + " (use op, permission, item, score, level, dialogo, quest ou cnpc_disponivel)");
            }
            String error = ConditionChecker.validationError(condition);
            if (error != null) {
                throw new DialogException(error + " em " + whereCondition);
            }
        }
    }

    /** All action types; each context below allows a subset of it. */
    private static final Set<String> ACTION_TYPES =
            new HashSet<String>(Arrays.asList("command", "message", "sound", "open", "goto", "next", "close",
                    "cnpc_opcao"));

    private static void validateActions(Scenario scene, List<SoundAction> actions, String where,
            Set<String> allowed) throws DialogException {
        if (actions.size() > MAX_ACTIONS) {
            throw new DialogException("Mais de " + MAX_ACTIONS + " acoes em " + where);
        }
        for (int i = 0; i < actions.size(); i++) {
            SoundAction action = actions.get(i);
            String whereAction = where + ", acao " + (i + 1);
            if (action == null) {
                throw new DialogException("Acao vazia em " + whereAction);
            }
            // The value is not trimmed here, unlike a condition's value. The emptiness checks
            // below trim only for the test, so the stored text keeps its whitespace.
            action.type = action.type == null ? "" : action.type.trim().toLowerCase();
            action.value = action.value == null ? "" : action.value;
            // A missing "as" defaults to "server". It is only checked for command actions.
            action.as = action.as == null ? "server" : action.as.trim().toLowerCase();
            if (!ACTION_TYPES.contains(action.type)) {
                throw new DialogException("Tipo de acao desconhecido \"" + action.type + "\" em " + whereAction
                        + " (use command, message, sound, open, goto, next, close ou cnpc_opcao)");
            }
            if (!allowed.contains(action.type)) {
                throw new DialogException("Acao \"" + action.type + "\" nao permitida em " + whereAction
                        + " (permitidas: " + allowed + ")");
            }
            if (action.type.equals("command")) {
                if (action.value.trim().isEmpty()) {
                    throw new DialogException("Comando vazio em " + whereAction);
                }
                if (!action.as.equals("server") && !action.as.equals("player")) {
                    throw new DialogException("\"as\" deve ser server ou player em " + whereAction);
                }
            }
            if (action.type.equals("open") && normalizeName(action.value) == null) {
                throw new DialogException("Dialogo invalido \"" + action.value + "\" na acao open em " + whereAction);
            }
            // Goto targets are checked against the whole frame list, so a choice may jump to a
            // later frame. Every frame id is already non-null by this point.
            if (action.type.equals("goto") && frameIndexOf(scene.frames, action.value) < 0) {
                throw new DialogException("Frame \"" + action.value + "\" nao existe (acao goto em " + whereAction + ")");
            }
            // The slot must be one or two digits after trimming, so values from "0" to "99" pass.
            // Leading zeros such as "07" also pass.
            if (action.type.equals("cnpc_opcao") && !action.value.trim().matches("[0-9]{1,2}")) {
                throw new DialogException("Opcao do CNPC invalida \"" + action.value + "\" em " + whereAction
                        + " (use o slot da opcao: 0, 1, 2...)");
            }
            if (action.type.equals("sound") && action.value.trim().isEmpty()) {
                throw new DialogException("Som vazio em " + whereAction);
            }
        }
    }

    /**
     * Resolves a frame reference to an index: a frame id, or a 1-based number
     * ("3" = third frame). Returns -1 if nothing matches.
     */
    public static int frameIndexOf(List<DialogFrame> frames, String reference) {
        if (reference == null) {
            return -1;
        }
        String ref = reference.trim();
        if (ref.isEmpty()) {
            return -1;
        }
        // Ids are tried before numbers, so an id that looks numeric wins. With ids ["intro","1"],
        // the reference "1" gives index 1, not 0.
        for (int i = 0; i < frames.size(); i++) {
            if (ref.equals(frames.get(i).id)) {
                return i;
            }
        }
        try {
            int number = Integer.parseInt(ref);
            // Numbers outside 1..size, including "0", give -1. Integer.parseInt also accepts a
            // sign, so "+2" means the second frame.
            if (number >= 1 && number <= frames.size()) {
                return number - 1;
            }
        } catch (NumberFormatException ignored) {
            // not a number either: caller reports the reference as not found
        }
        return -1;
    }

    /** Fills defaults for overlay layers: no null frames, a positive speed and a duration
     *  of at least -1. */
    private static SpriteLayer normalizeLayer(SpriteLayer layer) {
        if (layer == null) {
            layer = new SpriteLayer();
        }
        if (layer.frames == null) {
            layer.frames = new ArrayList<String>();
        }
        // Every null entry is removed, not just the first.
        layer.frames.removeAll(Collections.singleton(null));
        if (layer.speed <= 0) {
            layer.speed = 120;
        }
        // Any duration below -1 becomes -1, and values of -1 or more are kept.
        if (layer.duration < -1) {
            layer.duration = -1;
        }
        return layer;
    }

    /** Re-serializes the scenario through Gson (drops unknown keys, normalizes the file). The
     *  server-side keys "onOpen", "onEnd", "onEscape" and "routes" are stripped. */
    private static String serialize(Scenario scene) {
        return serialize(scene, null);
    }

    /**
     * Serializes like {@link #serialize(Scenario)}, but the {@code choices} list of each frame is
     * reduced to the kept indices supplied in {@code keptChoices} (one index array per frame,
     * indexing {@code frame.choices}). Each choice's {@code actions} and {@code conditions} are
     * stripped, so a player only learns the text of the choices sent.
     */
    public static String serialize(Scenario scene, int[][] keptChoices) {
        // toJsonTree builds a separate tree, so removing keys below never touches the cached
        // Scenario.
        JsonObject root = GSON.toJsonTree(scene).getAsJsonObject();
        root.remove("onOpen");
        root.remove("onEnd");
        root.remove("onEscape");
        root.remove("routes");
        JsonArray frames = root.getAsJsonArray("frames");
        for (int f = 0; f < frames.size(); f++) {
            JsonObject frame = frames.get(f).getAsJsonObject();
            JsonArray choices = frame.getAsJsonArray("choices");
            // A frame without a "choices" key is left as it is.
            if (choices == null) {
                continue;
            }
            // The choice list is rebuilt, so with keptChoices the sent order follows the given
            // indices.
            JsonArray kept = new JsonArray();
            if (keptChoices == null) {
                for (JsonElement choice : choices) {
                    kept.add(choice);
                }
            } else {
                // keptChoices needs one array per frame, in frame order, and each index must be
                // valid for that frame's choices.
                for (int index : keptChoices[f]) {
                    kept.add(choices.get(index));
                }
            }
            // player-facing payloads never carry actions or conditions: they only run/evaluate on
            // the server, and a condition's value should not be disclosed to the player.
            for (JsonElement choice : kept) {
                // Stripping runs on both paths, so even the cached full JSON never carries actions
                // or conditions.
                choice.getAsJsonObject().remove("actions");
                choice.getAsJsonObject().remove("conditions");
            }
            frame.add("choices", kept);
        }
        return GSON.toJson(root);
    }

    /**
     * Returns the message of the exception's cause (or of the exception itself), without the
     * text up to the last "Exception: " prefix; the class name when there is no message.
     */
    private static String errorMessage(Exception e) {
        // The message of the wrapped cause is used when there is one. lastIndexOf drops every
        // "...Exception: " prefix, so "a.BException: c.DException: bad token" becomes "bad token".
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        String message = cause.getMessage();
        if (message == null) {
            return cause.getClass().getSimpleName();
        }
        int marker = message.lastIndexOf("Exception: ");
        return marker >= 0 ? message.substring(marker + "Exception: ".length()) : message;
    }

    /**
     * Lista o conteudo de UMA pasta (nao-recursivo): as subpastas vem primeiro e os dialogos
     * depois, cada grupo em ordem alfabetica. {@code folderRef} e o caminho relativo a pasta de
     * dialogos, ou {@code null}/vazio para a raiz. Os nomes voltam como caminho completo relativo
     * ("arc1/intro"); as pastas terminam em "/".
     */
    public static List<String> listFolder(String folderRef) throws DialogException {
        File root = getDialogFolder();
        if (root == null) {
            throw new DialogException("Servidor ainda nao iniciado.");
        }
        File folder = root;
        String prefix = "";
        if (folderRef != null && !folderRef.trim().isEmpty()) {
            String name = normalizeName(folderRef);
            if (name == null) {
                throw new DialogException("Pasta invalida: " + folderRef);
            }
            folder = new File(root, name);
            prefix = name + "/";
        }
        if (!folder.isDirectory()) {
            throw new DialogException("Pasta nao encontrada: " + folderRef);
        }
        List<String> folders = new ArrayList<String>();
        List<String> dialogs = new ArrayList<String>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                String cname = child.getName();
                // Children are filtered with the same segment rule as normalizeName, so every
                // returned path can be passed back to loadDialog or listFolder.
                if (child.isDirectory() && SEGMENT.matcher(cname).matches()) {
                    folders.add(prefix + cname + "/");
                } else if (child.isFile() && cname.toLowerCase().endsWith(".json")) {
                    String dname = cname.substring(0, cname.length() - 5);
                    if (SEGMENT.matcher(dname).matches()) {
                        dialogs.add(prefix + dname);
                    }
                }
            }
        }
        Collections.sort(folders);
        Collections.sort(dialogs);
        // Folders come first, then dialogs, each group sorted on its own.
        folders.addAll(dialogs);
        return folders;
    }

    /**
     * Busca dialogos (e pastas) por partes do nome/caminho, a partir de {@code folderRef}
     * (relativo a pasta de dialogos; vazio = raiz), recursiva. {@code query} sao termos
     * separados por espaco: o caminho precisa conter TODOS. Retorna caminhos relativos, so
     * para itens que casam (pasta ou dialogo).
     */
    public static List<String> searchDialogs(String folderRef, String query) throws DialogException {
        File root = getDialogFolder();
        if (root == null) {
            throw new DialogException("Servidor ainda nao iniciado.");
        }
        File start = root;
        String prefix = "";
        if (folderRef != null && !folderRef.trim().isEmpty()) {
            String name = normalizeName(folderRef);
            if (name == null) {
                throw new DialogException("Pasta invalida: " + folderRef);
            }
            start = new File(root, name);
            prefix = name + "/";
        }
        if (!start.isDirectory()) {
            throw new DialogException("Pasta nao encontrada: " + folderRef);
        }
        // A blank query yields [""], which every path contains, so every folder and dialog
        // matches.
        String[] terms = query.trim().toLowerCase().split("\\s+");
        List<String> folders = new ArrayList<String>();
        List<String> dialogs = new ArrayList<String>();
        searchDirectory(start, prefix, "", terms, folders, dialogs, 0);
        Collections.sort(folders);
        Collections.sort(dialogs);
        folders.addAll(dialogs);
        return folders;
    }

    private static void searchDirectory(File dir, String pathPrefix, String rel, String[] terms,
            List<String> folders, List<String> dialogs, int depth) {
        File[] children = dir.listFiles();
        if (children == null || depth > 8) {
            return; // nulo (erro de IO) ou fundo demais: descartado
        }
        for (File child : children) {
            String cname = child.getName();
            if (child.isDirectory()) {
                if (!SEGMENT.matcher(cname).matches()) {
                    continue; // pasta com nome invalido: nao navegavel, nem listada
                }
                // Terms are matched against the path below the start folder only. Searching "arc1"
                // from folder "arc1" does not match "arc1/intro" through its prefix.
                if (matchesTerms(rel + cname, terms)) {
                    folders.add(pathPrefix + rel + cname + "/");
                }
                // The search recurses even into folders that do not match, so matching dialogs
                // deeper down are still found.
                searchDirectory(child, pathPrefix, rel + cname + "/", terms, folders, dialogs, depth + 1);
            } else if (cname.toLowerCase().endsWith(".json")) {
                String dname = cname.substring(0, cname.length() - 5);
                if (SEGMENT.matcher(dname).matches() && matchesTerms(rel + dname, terms)) {
                    dialogs.add(pathPrefix + rel + dname);
                }
            }
        }
    }

    /** true quando o caminho contem TODOS os termos (case-insensitive). */
    private static boolean matchesTerms(String path, String[] terms) {
        String lowered = path.toLowerCase();
        for (String term : terms) {
            if (!lowered.contains(term)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lista os dialogos existentes (recursivo, ate 8 niveis de subpastas), no maximo
     * {@code limit}. Ordem alfabetica dos caminhos relativos.
     */
    public static List<String> listDialogsDeep(int limit) {
        List<String> names = new ArrayList<String>();
        File folder = getDialogFolder();
        if (folder != null) {
            collectDialogsDeep(folder, "", names, limit, 0);
        }
        // Only the names that survived the limit are sorted.
        Collections.sort(names);
        return names;
    }

    private static void collectDialogsDeep(File dir, String prefix, List<String> out, int limit, int depth) {
        // Files directly inside a folder 8 levels below the root are still listed, and deeper ones
        // are not.
        if (depth > 8) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // The limit is applied in listFiles order, before sorting, so which names are kept
            // depends on the file system's order.
            if (out.size() >= limit) return;
            String cname = child.getName();
            if (child.isDirectory()) {
                if (SEGMENT.matcher(cname).matches()) {
                    collectDialogsDeep(child, prefix + cname + "/", out, limit, depth + 1);
                }
            } else if (cname.toLowerCase().endsWith(".json")) {
                String dname = cname.substring(0, cname.length() - 5);
                if (SEGMENT.matcher(dname).matches()) {
                    out.add(prefix + dname);
                }
            }
        }
    }

    /** @return how many cached dialogs were forgotten */
    public static int clearCache() {
        // The size is read before clearing, so the count covers every cached dialog, including
        // locale paths.
        int count = CACHE.size();
        CACHE.clear();
        CnpcDialogIndex.clearIndex();
        return count;
    }
}
