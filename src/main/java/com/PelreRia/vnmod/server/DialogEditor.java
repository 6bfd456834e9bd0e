package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.VNMod;
import com.PelreRia.vnmod.Scenario;
import com.PelreRia.vnmod.messages.FileMessage;
import com.PelreRia.vnmod.messages.GzipCodec;
import com.PelreRia.vnmod.messages.ResultMessage;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Back-end do editor in-game, executado no servidor, nas operacoes sobre {@code config/vnmod/}:
 * listar (opcionalmente com filtro), ler o JSON cru, gravar, criar pasta, clonar, apagar
 * (movendo para {@code .lixeira}) e listar placares.
 *
 * AUTORIZACAO: toda requisicao passa por {@link #canEdit} (dono do servidor em singleplayer ou
 * OP nivel 2).
 *
 * Placares via {@link ScoreboardKeys}, arquivos via {@link DialogLoader}.
 */
public final class DialogEditor {

    private static final Logger LOG = LogManager.getLogger("VNMod");
    private static final Gson GSON = new Gson();

    /** Teto do JSON ja descomprimido de um dialogo (2 MB). */
    private static final int MAX_JSON = 2 * 1024 * 1024;
    /** Teto de resultados da busca. */
    private static final int MAX_BUSCA = 300;
    /** Teto do payload comprimido na remontagem de chunks. */
    private static final int MAX_COMPRESSED = 1024 * 1024;

    /** Uploads em remontagem por jogador. */
    private static final Map<UUID, PendingUpload> ASSEMBLING = new HashMap<UUID, PendingUpload>();

    /**
     * One entry per player in ASSEMBLING. The id ties the chunks to a single request, and next
     * makes them arrive strictly as 0, 1, 2 and so on.
     */
    private static final class PendingUpload {
        int id;
        int next; // proximo numero de chunk esperado
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private DialogEditor() {}

    /** Dono do servidor (singleplayer) ou OP nivel 2, nesta ordem. */
    public static boolean canEdit(EntityPlayerMP player) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || player == null) return false;
        if (server.func_71264_H() && player.func_70005_c_().equals(server.func_71214_G())) return true;
        return player.func_70003_b(2, "vndialog");
    }

    /**
     * Executa uma {@link FileMessage} de requisicao; as respostas voltam como {@link ResultMessage}
     * (status 0 = ok, 1 = erro, 2 = ja existe, 3 = sem permissao).
     */
    public static void handleRequest(EntityPlayerMP player, FileMessage msg) {
        // This check runs before the permission check, so these requests get no reply at all, not
        // even status 3.
        if (player == null || player.field_71135_a == null) return;

        // Permission is checked on every chunk, so a player without edit rights never gets a
        // buffer entry.
        if (!canEdit(player)) {
            sendResponse(player, msg.id, ResultMessage.DENIED, "Voce nao tem permissao para editar dialogos (precisa ser OP).", null);
            return;
        }

        // Remontagem de payloads grandes: so o ultimo chunk dispara a operacao.
        byte[] data = msg.data;
        if (msg.chunks > 1) {
            UUID key = player.func_110124_au();
            PendingUpload pending = ASSEMBLING.get(key);
            // A chunk 0, a missing entry or a different request id all start a fresh buffer. A new
            // upload therefore replaces an unfinished one from the same player without any notice.
            if (msg.chunk == 0 || pending == null || pending.id != msg.id) {
                pending = new PendingUpload();
                pending.id = msg.id;
                ASSEMBLING.put(key, pending);
            }
            // A gap or a repeated chunk drops the buffer. The later chunks of that request then
            // find no entry, fail this check too, and are dropped as well.
            if (msg.chunk != pending.next) {
                ASSEMBLING.remove(key);
                return; // perdeu um pedaco: a operacao e descartada sem resposta
            }
            pending.bytes.write(msg.data, 0, msg.data.length);
            pending.next++;
            // The cap is checked after appending, so the buffer can pass MAX_COMPRESSED by at most
            // one chunk. It counts compressed bytes; the decompressed size is capped separately by
            // MAX_JSON.
            if (pending.bytes.size() > MAX_COMPRESSED) {
                ASSEMBLING.remove(key);
                sendResponse(player, msg.id, ResultMessage.ERROR, "Dialogo grande demais.", null);
                return;
            }
            // Every chunk except the last returns here with no reply.
            if (pending.next < msg.chunks) return;
            ASSEMBLING.remove(key);
            // Only op 3 reads data; the other ops use only the message fields.
            data = pending.bytes.toByteArray();
        }

        try {
            switch (msg.op) {
                case FileMessage.OP_LIST: listDialogs(player, msg); break;
                case FileMessage.OP_LOAD: readDialog(player, msg); break;
                case FileMessage.OP_SAVE: saveDialog(player, msg, data); break;
                case FileMessage.OP_MKDIR: createFolder(player, msg); break;
                case FileMessage.OP_CLONE: cloneDialog(player, msg); break;
                case FileMessage.OP_DELETE: deleteDialog(player, msg); break;
                case FileMessage.OP_PLACARES: listScoreboards(player, msg); break;
                case FileMessage.OP_SEARCH: searchDialogs(player, msg); break;
                default: sendResponse(player, msg.id, ResultMessage.ERROR, "Operacao desconhecida.", null);
            }
        } catch (DialogLoader.DialogException e) {
            // Erro previsto (validacao, caminho ruim): vai cru ao usuario.
            sendResponse(player, msg.id, ResultMessage.ERROR, e.getMessage(), null);
        } catch (Exception e) {
            // Only unexpected exceptions are logged. DialogException messages go to the client
            // without being logged.
            LOG.error("[VNMod] erro no editor ({}): {}", player.func_70005_c_(), e.toString());
            sendResponse(player, msg.id, ResultMessage.ERROR, "Erro no servidor: " + e.getMessage(), null);
        }
    }

    /** Operacao 1: payload = JSON "{items:[...], folders:[...]}". */
    private static void listDialogs(EntityPlayerMP player, FileMessage msg) throws DialogLoader.DialogException {
        List<String> items = DialogLoader.listFolder(msg.path);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("items", items);
        response.put("folders", DialogLoader.listFolders(200)); // o editor monta a arvore com isso
        sendResponse(player, msg.id, ResultMessage.OK, "", GSON.toJson(response));
    }

    /** Operacao 8: busca por {@code path} e {@code target}. Lista limitada a {@link #MAX_BUSCA}. */
    private static void searchDialogs(EntityPlayerMP player, FileMessage msg) throws DialogLoader.DialogException {
        List<String> found = DialogLoader.searchDialogs(msg.path, msg.target);
        // With 450 matches, the first 300 are sent and "mais" is true. With exactly 300, all are
        // sent and "mais" is false.
        boolean truncated = found.size() > MAX_BUSCA;
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("items", truncated ? new ArrayList<String>(found.subList(0, MAX_BUSCA)) : found);
        response.put("folders", DialogLoader.listFolders(200));
        response.put("mais", truncated); // lista cortada
        sendResponse(player, msg.id, ResultMessage.OK, "", GSON.toJson(response));
    }

    /** Operacao 2: devolve o JSON cru do arquivo. */
    private static void readDialog(EntityPlayerMP player, FileMessage msg) throws Exception {
        File file = DialogLoader.dialogFile(msg.path);
        if (!file.isFile()) throw new DialogLoader.DialogException("Dialogo nao encontrado: " + msg.path);
        if (file.length() > MAX_JSON) throw new DialogLoader.DialogException("Dialogo grande demais.");
        sendResponse(player, msg.id, ResultMessage.OK, "", FileUtils.readFileToString(file, "UTF-8"));
    }

    /**
     * Operacao 3: salva o dialogo (JSON cru vindo comprimido em {@code data}) em {@code msg.path},
     * validando como o loader. Grava num {@code .tmp} e troca pelo original; depois recria as
     * chaves de placar.
     */
    private static void saveDialog(EntityPlayerMP player, FileMessage msg, byte[] data) throws Exception {
        File file = DialogLoader.dialogFile(msg.path);
        // Regra (msg.flag "sobrescrever" + msg.target "nome original"):
        //  - destino livre                      -> cria;
        //  - destino e o proprio dialogo aberto -> salva;
        //  - destino ocupado por outro          -> nega, a nao ser que o editor mande sobrescrever.
        String nomeAlvo = DialogLoader.normalizeName(msg.path);
        String nomeAberto = DialogLoader.normalizeName(msg.target);
        // The comparison uses normalized names, so two spellings of the open dialog's name count
        // as the same dialog. With path "a/b" and target "a/b", the save goes ahead even when flag
        // is false.
        if (file.exists() && !msg.flag && !nomeAlvo.equals(nomeAberto)) {
            // Status 2 is returned before decompressing, so nothing is written.
            sendResponse(player, msg.id, ResultMessage.EXISTS, "Ja existe " + nomeAlvo + ".json", null);
            return;
        }
        // The decompressed text is capped at MAX_JSON.
        String json = GzipCodec.decompress(data, MAX_JSON);

        // Parse estrito: a sintaxe tem de ser valida
        Scenario scenario;
        try {
            scenario = GSON.fromJson(json, Scenario.class);
        } catch (JsonParseException e) {
            throw new DialogLoader.DialogException("JSON invalido, nada foi salvo.");
        }
        // Gson returns null for empty or whitespace-only input, so such input ends here rather
        // than at the parse.
        if (scenario == null) throw new DialogLoader.DialogException("Dialogo vazio, nada foi salvo.");

        // Validacao como o loader. Nao trava o save: o aviso volta ao editor.
        String warning = "";
        try {
            // A validation failure only becomes the warning; the file is still written.
            DialogLoader.validateScenario(nomeAlvo, GSON.fromJson(json, Scenario.class));
        } catch (DialogLoader.DialogException e) {
            warning = e.getMessage();
        }

        // Grava primeiro em .tmp e so depois troca pelo original.
        file.getParentFile().mkdirs();
        // The temp file sits in the same folder as the target, so the final rename stays within
        // one directory.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        FileUtils.writeStringToFile(temp, json, "UTF-8");
        // File.renameTo may fail when the destination exists, so the old file is removed first. If
        // that removal fails, the temp file is deleted and the original stays as it was.
        if (file.exists() && !file.delete()) {
            temp.delete();
            throw new DialogLoader.DialogException("Nao foi possivel substituir " + nomeAlvo + ".json");
        }
        if (!temp.renameTo(file)) throw new DialogLoader.DialogException("Nao foi possivel gravar " + nomeAlvo + ".json");
        // The reindex runs only once the new file is in place under its final name.
        DialogLoader.invalidateCache(file);
        // cNPC: se outro arquivo ja ligava ao mesmo NPC, o aviso vai junto da resposta de sucesso.
        if (scenario.cnpc >= 0) {
            List<String> others = CnpcDialogIndex.otherDialogsFor(scenario.cnpc, nomeAlvo);
            if (!others.isEmpty()) {
                String aviso = "Dialogo CNPC " + scenario.cnpc + " tambem e substituido por " + others
                        + " (vale so um: " + CnpcDialogIndex.getDialogName(scenario.cnpc) + ")";
                warning = warning.isEmpty() ? aviso : warning + " | " + aviso;
            }
        }
        LOG.info("[VNMod] {} salvou config/vnmod/{}.json", player.func_70005_c_(), nomeAlvo);
        // The reply is sent before the objectives are recreated, so the client sees the save
        // confirmed first.
        sendResponse(player, msg.id, ResultMessage.OK, warning, null);
        ScoreboardKeys.createScoreboardObjectives(); // o dialogo novo pode usar chaves novas
    }

    /** Operacao 7: placares conhecidos e os que acabaram de ser criados. */
    private static void listScoreboards(EntityPlayerMP player, FileMessage msg) {
        // Objectives are created first, so the description already includes the ones just made.
        List<String> created = ScoreboardKeys.createScoreboardObjectives();
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("placares", ScoreboardKeys.describeObjectives());
        response.put("criados", created);
        sendResponse(player, msg.id, ResultMessage.OK, "", GSON.toJson(response));
    }

    /** Operacao 4: cria a pasta no disco. */
    private static void createFolder(EntityPlayerMP player, FileMessage msg) throws DialogLoader.DialogException {
        File folder = DialogLoader.folderFile(msg.path);
        // A folder that already exists counts as success.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new DialogLoader.DialogException("Nao foi possivel criar a pasta.");
        }
        sendResponse(player, msg.id, ResultMessage.OK, "", null);
    }

    /** Operacao 5: copia byte a byte {@code path} -> {@code target}. */
    private static void cloneDialog(EntityPlayerMP player, FileMessage msg) throws Exception {
        File src = DialogLoader.dialogFile(msg.path);
        File dst = DialogLoader.dialogFile(msg.target);
        if (!src.isFile()) throw new DialogLoader.DialogException("Origem nao encontrada: " + msg.path);
        // Clone never overwrites and, unlike save, has no flag to force it.
        if (dst.exists()) {
            throw new DialogLoader.DialogException("Ja existe " + DialogLoader.normalizeName(msg.target)
                    + ".json -- escolha outro nome.");
        }
        dst.getParentFile().mkdirs();
        FileUtils.copyFile(src, dst);
        DialogLoader.invalidateCache(dst);
        LOG.info("[VNMod] {} clonou {} -> {}", player.func_70005_c_(), msg.path, msg.target);
        sendResponse(player, msg.id, ResultMessage.OK, "", null);
    }

    /**
     * Operacao 6: move o dialogo para {@code .lixeira} com data no nome e grava uma linha em
     * {@code .lixeira/registro.log}.
     */
    private static void deleteDialog(EntityPlayerMP player, FileMessage msg) throws Exception {
        File file = DialogLoader.dialogFile(msg.path);
        if (!file.isFile()) throw new DialogLoader.DialogException("Dialogo nao encontrado: " + msg.path);
        String name = DialogLoader.normalizeName(msg.path);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name may contain folders: "a/b" goes to ".lixeira/a/b_<stamp>.json". That is why the
        // parent is created next.
        File trashed = new File(new File(DialogLoader.getDialogFolder(), ".lixeira"), name + "_" + stamp + ".json");
        trashed.getParentFile().mkdirs();
        // If the rename fails, the file is copied and then deleted. When that delete fails, the
        // copy stays in the trash and an error is reported.
        if (!file.renameTo(trashed)) {
            // renameTo pode falhar: copia + apaga
            FileUtils.copyFile(file, trashed);
            if (!file.delete()) throw new DialogLoader.DialogException("Nao foi possivel apagar " + name + ".json");
        }
        // The reindex uses the original path, which no longer exists, so the index drops the
        // entry.
        DialogLoader.invalidateCache(file);
        LOG.info("[VNMod] {} apagou config/vnmod/{}.json (movido para .lixeira)", player.func_70005_c_(), name);
        // The log line is written only after the move succeeded. A failure there does not change
        // the reply.
        logTrash(player, name, trashed);
        sendResponse(player, msg.id, ResultMessage.OK, "", null);
    }

    /** Registro humano, um dialogo apagado por linha (quem + quando + onde foi parar). Falha aqui nao trava o apagamento. */
    private static void logTrash(EntityPlayerMP player, String name, File trashed) {
        try {
            File root = DialogLoader.getDialogFolder();
            File regDir = new File(root, ".lixeira");
            File registro = new File(regDir, "registro.log");
            String quando = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // The path is relative to .lixeira, for example "a/b_<stamp>.json".
            String onde = regDir.toURI().relativize(trashed.toURI()).getPath();
            FileUtils.writeStringToFile(registro,
                    quando + " | " + player.func_70005_c_() + " (" + player.func_110124_au() + ") | apagou "
                            + name + ".json | na lixeira: " + onde + System.getProperty("line.separator"),
                    "UTF-8", true); // append
        } catch (Exception e) {
            LOG.warn("[VNMod] nao gravou .lixeira/registro.log: {}", e.toString());
        }
    }

    private static void sendResponse(EntityPlayerMP player, int id, byte status, String message, String payload) {
        // A large payload may be split into several parts, all carrying the same request id.
        for (ResultMessage part : ResultMessage.split(id, status, message, payload)) {
            VNMod.NETWORK.sendTo(part, player);
        }
    }

    /** Descarta o upload em remontagem do jogador. */
    public static void forgetUpload(UUID player) {
        // Without this call, an abandoned buffer stays in ASSEMBLING until the player's next
        // multi-chunk request replaces it.
        ASSEMBLING.remove(player);
    }

    /** Descarta todos os uploads em remontagem. */
    static void reset() {
        ASSEMBLING.clear();
    }
}
