package com.PelreRia.vnmod.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.DimensionManager;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Progresso persistente da historia, por jogador. So os objetivos que o vnmod
 * rastreia entram aqui; o resto continua so no scoreboard comum.
 *
 * Um JSON por jogador em <mundo>/vnmod/progresso/<uuid>.json, mais um indice
 * nick -> uuid em _nomes.json. Cada mudanca real e registrada em
 * <mundo>/vnmod/progresso_log/<ano-mes>.log.
 */
public final class Progresso {

    private static final Logger LOG = LogManager.getLogger("VNMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Registro gravado de um jogador: ultimo nick conhecido e seus placares. */
    static final class PlayerRecord {
        String nome;
        TreeMap<String, Integer> placares = new TreeMap<>();
    }

    /**
     * Records cached by UUID and filled lazily by loadRecord. The map is a plain HashMap, so every
     * access has to hold the Progresso.class monitor.
     */
    private static final Map<UUID, PlayerRecord> CACHE = new HashMap<>();

    /**
     * Null means the index has not been read yet; clearCache sets it back to null so the next
     * getNameIndex rereads _nomes.json. Keys are lowercased nicks.
     */
    private static Map<String, String> nomes; // nick -> uuid, carregado sob demanda

    /** Objetivos que o vnmod acompanha. */
    private static Set<String> rastreados = Collections.emptySet();

    private Progresso() {
    }

    /**
     * Copies the given names and replaces the whole set, so later changes to the caller's
     * collection do not change what is tracked.
     */
    static synchronized void setTrackedNames(Collection<String> names) {
        rastreados = new HashSet<>(names);
    }

    /** @return true se o objetivo e rastreado pelo vnmod. */
    public static synchronized boolean isTracked(String objetivo) {
        return objetivo != null && rastreados.contains(objetivo);
    }

    public static synchronized List<String> listTrackedNames() {
        ArrayList<String> lista = new ArrayList<>(rastreados);
        Collections.sort(lista);
        return lista;
    }

    /**
     * Le um placar rastreado do registro do player. Null para objetivo que
     * nao e rastreado.
     */
    public static Integer valor(EntityPlayer player, String objetivo) {
        // Null lets callers tell an untracked objective apart from a tracked one at 0, because
        // getScore reports a missing entry as 0.
        if (player == null || !isTracked(objetivo)) return null;
        return getScore(player.func_110124_au(), objetivo);
    }

    public static synchronized int getScore(UUID uuid, String objetivo) {
        Integer v = loadRecord(uuid).placares.get(objetivo);
        return v == null ? 0 : v.intValue();
    }

    public static synchronized boolean hasScore(UUID uuid, String objetivo) {
        return loadRecord(uuid).placares.containsKey(objetivo);
    }

    public static synchronized Map<String, Integer> getScores(UUID uuid) {
        // Returns a copy so callers cannot change the cached record outside the lock.
        return new TreeMap<>(loadRecord(uuid).placares);
    }

    /**
     * Grava um placar, logando a mudanca com o motivo. Valor null o tira.
     * Nao regrava (nem loga) quando nao muda nada.
     */
    public static synchronized void setScore(UUID uuid, String nome, String objetivo, Integer valor, String motivo) {
        PlayerRecord rec = loadRecord(uuid);
        // A null nick keeps the last known one, and the log line uses that, which is null for a
        // record that was never named.
        if (nome != null) rec.nome = nome;
        Integer antigo = rec.placares.get(objetivo);

        // The cached map is changed before the equality check; when the value did not change,
        // nothing is written to disk or to the log.
        if (valor == null) rec.placares.remove(objetivo);
        else rec.placares.put(objetivo, valor);

        // Null to null counts as unchanged, so removing an absent objective writes nothing.
        // Example: 5 to 5 returns here; 5 to null saves and logs "obj: 5 -> -".
        if (antigo == null ? valor == null : antigo.equals(valor)) return;

        saveRecord(uuid, rec);
        appendLog(rec.nome, uuid, objetivo + ": " + (antigo == null ? "-" : antigo) + " -> "
                + (valor == null ? "-" : valor), motivo);
    }

    /** @return o valor depois da soma. */
    public static synchronized int addScore(UUID uuid, String nome, String objetivo, int delta, String motivo) {
        // A missing objective counts as 0, so delta 3 on a new objective stores 3. The sum is
        // plain int arithmetic and wraps past Integer.MAX_VALUE.
        int novo = getScore(uuid, objetivo) + delta;
        setScore(uuid, nome, objetivo, novo, motivo);
        return novo;
    }

    /** Remove todos os objetivos do jogador. */
    public static synchronized void clearScores(UUID uuid, String nome, String motivo) {
        // Iterates over a copy of the keys because setScore removes from this same map; each
        // removal is saved and logged on its own.
        for (String objetivo : new ArrayList<>(loadRecord(uuid).placares.keySet()))
            setScore(uuid, nome, objetivo, null, motivo);
    }

    /**
     * UUID do jogador: primeiro o online, depois o indice de nicks ja vistos;
     * num servidor offline-mode cai pro uuid offline deterministico, e em
     * online-mode consulta o cache de perfis do servidor.
     */
    public static synchronized UUID getPlayerUuid(String nome) {
        if (nome == null || nome.isEmpty()) return null;

        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server != null) {
            EntityPlayerMP online = server.func_71203_ab().func_152612_a(nome);
            if (online != null) return online.func_110124_au();
        }

        // Index keys are lowercased, so this lookup ignores case; the nick itself is passed on
        // unchanged to the lookups above and below.
        String cached = getNameIndex().get(nome.toLowerCase());
        if (cached != null) {
            try {
                return UUID.fromString(cached);
            } catch (IllegalArgumentException ignorado) {
                // indice corrompido: tenta os outros caminhos
            }
        }

        // Without a server, only the name index can answer.
        if (server == null) return null;

        if (!server.func_71266_T()) {
            // Name-based (type 3) UUID of "OfflinePlayer:" plus the nick, so different letter case
            // gives a different UUID.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nome).getBytes(Charset.forName("UTF-8")));
        }

        // Any failure in the profile lookup gives null instead of propagating; migrateScoreboard
        // then leaves that name's scores where they are.
        try {
            GameProfile perfil = server.func_152358_ax().func_152655_a(nome);
            if (perfil == null || perfil.getId() == null) return null;
            return perfil.getId();
        } catch (Throwable falha) {
            return null;
        }
    }

    /** Nick mais recente conhecido do jogador, ou null para um registro novo. */
    public static synchronized String getPlayerName(UUID uuid) {
        return loadRecord(uuid).nome;
    }

    /**
     * MIGRACAO: leva para o arquivo o que o scoreboard ainda guarda dos
     * objetivos rastreados de cada jogador e tira esses placares do scoreboard.
     * Os demais objetivos do jogador sao repostos.
     */
    public static synchronized void migrateScoreboard() {
        Scoreboard sb = getScoreboard();
        if (sb == null) return;

        int migrados = 0;
        // Works on a copy of the list because migratePlayerScores resets and recreates scores on
        // this same scoreboard during the loop.
        for (Object entrada : new ArrayList<>(sb.func_96526_d())) {
            String nome = String.valueOf(entrada);
            if (nome.startsWith("#")) continue;
            if (!hasTrackedObjectives(sb, nome)) continue;

            // Resolved only for names that hold tracked objectives, since the lookup can fall
            // through to the profile cache.
            UUID uuid = getPlayerUuid(nome);
            if (uuid == null) continue; // sem uuid nao da pra guardar; o dado fica la

            if (migratePlayerScores(sb, nome, uuid)) migrados++;
        }
        if (migrados > 0) LOG.info("[VNMod] progresso de {} jogador(es) migrado do scoreboard", migrados);
    }

    private static boolean hasTrackedObjectives(Scoreboard sb, String nome) {
        for (Object objetivo : sb.func_96510_d(nome).keySet())
            if (rastreados.contains(((ScoreObjective) objetivo).func_96679_b())) return true;
        return false;
    }

    /**
     * Callers hold the Progresso.class monitor. Returns true only when at least one tracked
     * objective was copied into the record.
     */
    private static boolean migratePlayerScores(Scoreboard sb, String nome, UUID uuid) {
        Map fileira = sb.func_96510_d(nome);
        Map<ScoreObjective, Integer> sobra = new HashMap<>(); // objetivos nao rastreados
        StringBuilder log = new StringBuilder();

        PlayerRecord rec = loadRecord(uuid);

        // Fills the nick only on a record without one; a known nick is never replaced by the
        // scoreboard name.
        if (rec.nome == null) rec.nome = nome;

        for (Object e : fileira.entrySet()) {
            Map.Entry<ScoreObjective, Score> entrada = (Map.Entry) e;
            ScoreObjective obj = entrada.getKey();
            int valor = entrada.getValue().func_96652_c();

            if (rastreados.contains(obj.func_96679_b())) {
                // The scoreboard value overwrites the file value. The old value appears in the log
                // only when it differs, e.g. file 4 and scoreboard 7 log "obj=7 (era 4)".
                Integer antigo = rec.placares.put(obj.func_96679_b(), valor);
                log.append(log.length() == 0 ? "" : ", ").append(obj.func_96679_b()).append('=').append(valor);
                if (antigo != null && antigo.intValue() != valor) log.append(" (era ").append(antigo).append(')');
            } else {
                sobra.put(obj, valor);
            }
        }

        // Returns before touching the scoreboard, so a player with no tracked objectives keeps
        // every score.
        if (log.length() == 0) return false; // nenhum objetivo rastreado

        // The record is written before the player's scoreboard entries are reset.
        saveRecord(uuid, rec);

        // Limpa todos os placares do jogador e repoe os que nao sao rastreados.
        sb.func_96515_c(nome);
        for (Map.Entry<ScoreObjective, Integer> e : sobra.entrySet())
            sb.func_96529_a(nome, e.getKey()).func_96647_c(e.getValue().intValue());

        appendLog(rec.nome, uuid, "migrado do scoreboard: " + log, "migracao");
        return true;
    }

    private static Scoreboard getScoreboard() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // Null when there is no server or the array is null or empty; callers then skip migration.
        if (server == null || server.field_71305_c == null || server.field_71305_c.length == 0) return null;
        return server.field_71305_c[0].func_96441_U();
    }

    /**
     * No login: registra o nick do jogador no indice de uuids, loga troca de
     * nick e migra os placares rastreados que estiverem no scoreboard. No
     * logout tira o jogador do cache.
     */
    public static final class LoginListener {

        @SubscribeEvent
        public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (!(event.player instanceof EntityPlayerMP)) return;

            UUID uuid = event.player.func_110124_au();
            String nome = event.player.func_70005_c_();

            // Mesmo monitor dos metodos estaticos sincronizados de Progresso.
            synchronized (Progresso.class) {
                PlayerRecord rec = loadRecord(uuid);
                // Also true for a new record, whose nick is null; in that case no nick-change line
                // is logged.
                if (!nome.equals(rec.nome)) {
                    String antigo = rec.nome;
                    rec.nome = nome;
                    // So grava se o jogador ja tiver placares: nao cria arquivo por causa do nick
                    if (!rec.placares.isEmpty()) saveRecord(uuid, rec);
                    if (antigo != null) appendLog(nome, uuid, "nick: " + antigo + " -> " + nome, "login");
                }

                // Written only when the stored UUID for this lowercased nick differs, which also
                // moves a nick over to a new account.
                if (!uuid.toString().equals(getNameIndex().get(nome.toLowerCase()))) {
                    getNameIndex().put(nome.toLowerCase(), uuid.toString());
                    saveNameIndex();
                }

                Scoreboard sb = getScoreboard();
                // Scores still on the scoreboard under this nick are migrated at every login, not
                // only by migrateScoreboard.
                if (sb != null) migratePlayerScores(sb, nome, uuid);
            }
        }

        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            synchronized (Progresso.class) {
                // The next access reloads from disk. A nick set at login on a record without
                // scores was never saved, so it is set again at the next login.
                CACHE.remove(event.player.func_110124_au());
            }
        }
    }

    /** Limpa o cache de registros e o indice de nicks. */
    public static synchronized void clearCache() {
        // Paths come from the current save root on each load, so later reads come from whichever
        // save is current.
        CACHE.clear();
        nomes = null;
    }

    // ----------------------------------------------------------------------
    // Arquivos
    // ----------------------------------------------------------------------

    private static File getProgressDir() {
        File root = DimensionManager.getCurrentSaveRootDirectory();
        // Falls back to the working directory when no save root is available.
        if (root == null) root = new File(".");
        return new File(new File(root, "vnmod"), "progresso");
    }

    private static PlayerRecord loadRecord(UUID uuid) {
        PlayerRecord rec = CACHE.get(uuid);
        if (rec != null) return rec;

        File file = new File(getProgressDir(), uuid + ".json");
        if (file.isFile()) {
            try {
                rec = GSON.fromJson(FileUtils.readFileToString(file, "UTF-8"), PlayerRecord.class);
            } catch (Exception e) {
                // Nao apaga: preserva o arquivo ilegivel para alguem recuperar
                // a mao. Sem isso, a proxima gravacao sobrescreve o progresso.
                LOG.error("[VNMod] progresso ilegivel {}: {}", file, e.toString());
                // The timestamp suffix keeps each unreadable copy distinct; the record then starts
                // out empty.
                file.renameTo(new File(file.getPath() + ".corrompido-" + System.currentTimeMillis()));
            }
        }

        if (rec == null) rec = new PlayerRecord();
        // Gson can return null, for example for an empty file, or a record whose map is null when
        // the JSON has an explicit null; both become an empty record.
        if (rec.placares == null) rec.placares = new TreeMap<>();

        // Empty records are cached too, so a missing file is looked up only once per UUID until
        // logout or clearCache.
        CACHE.put(uuid, rec);
        return rec;
    }

    private static void saveRecord(UUID uuid, PlayerRecord rec) {
        writeFileAtomically(new File(getProgressDir(), uuid + ".json"), GSON.toJson(rec));
    }

    private static Map<String, String> getNameIndex() {
        if (nomes != null) return nomes;

        // Assigned before reading, so an unreadable file leaves an empty index; the file is moved
        // aside first, so the next saveNameIndex does not write that empty index over it.
        nomes = new TreeMap<>();
        File file = new File(getProgressDir(), "_nomes.json");
        if (file.isFile()) {
            try {
                Map<String, String> lidos = GSON.fromJson(FileUtils.readFileToString(file, "UTF-8"),
                        new TypeToken<TreeMap<String, String>>() { }.getType());
                if (lidos != null) nomes.putAll(lidos);
            } catch (Exception e) {
                LOG.error("[VNMod] _nomes.json ilegivel: {}", e.toString());
                file.renameTo(new File(file.getPath() + ".corrompido-" + System.currentTimeMillis()));
            }
        }
        return nomes;
    }

    private static void saveNameIndex() {
        writeFileAtomically(new File(getProgressDir(), "_nomes.json"), GSON.toJson(getNameIndex()));
    }

    /** Escreve num temporario e depois o coloca no lugar do arquivo. */
    private static void writeFileAtomically(File file, String conteudo) {
        try {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            FileUtils.writeStringToFile(tmp, conteudo, "UTF-8");
            // The target is deleted first because File.renameTo may not replace an existing file
            // on every platform; the target is absent until the rename or copy finishes.
            if (file.exists() && !file.delete()) LOG.warn("[VNMod] nao apagou {}", file);
            if (!tmp.renameTo(file)) {
                // renameTo falha entre montagens diferentes; copia e apaga
                FileUtils.copyFile(tmp, file);
            }
            // Removes the temp file left behind by the copy path; after a successful rename it no
            // longer exists.
            tmp.delete();
        } catch (Exception e) {
            // Failures are only logged; callers get no signal and keep the in-memory state.
            LOG.error("[VNMod] nao gravou {}: {}", file, e.toString());
        }
    }

    // ----------------------------------------------------------------------
    // Log de alteracoes de progresso - <mundo>/vnmod/progresso_log/<ano-mes>.log
    // Uma linha por mudanca real, um arquivo por mes.
    // ----------------------------------------------------------------------

    private static File getLogDir() {
        File root = DimensionManager.getCurrentSaveRootDirectory();
        if (root == null) root = new File(".");
        return new File(new File(root, "vnmod"), "progresso_log");
    }

    private static void appendLog(String nome, UUID uuid, String alteracao, String motivo) {
        Date agora = new Date();
        // The month file and the line timestamp come from the same instant, so a line never lands
        // in the neighbouring month's file.
        File arquivo = new File(getLogDir(), new SimpleDateFormat("yyyy-MM").format(agora) + ".log");
        // Line format "yyyy-MM-dd HH:mm:ss | nick (uuid) | change | reason"; getRecentLog matches
        // on the "(uuid)" part. A null reason is written as "?".
        String linha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(agora)
                + " | " + nome + " (" + uuid + ") | " + alteracao + " | " + (motivo == null ? "?" : motivo)
                + System.getProperty("line.separator");
        try {
            arquivo.getParentFile().mkdirs();
            // Opened in append mode and closed after every single line.
            Writer out = new OutputStreamWriter(new FileOutputStream(arquivo, true), "UTF-8");
            try {
                out.write(linha);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            LOG.error("[VNMod] log de progresso: {}", e.toString());
        }
    }

    /** Ultimas linhas de um jogador, lidas dos dois arquivos de log mais recentes. */
    public static List<String> getRecentLog(UUID uuid, int max) {
        List<String> acumulado = new ArrayList<>();
        File[] arquivos = getLogDir().listFiles();
        if (arquivos == null) return acumulado;
        // Sorting by name is chronological only while the directory holds nothing but the
        // yyyy-MM.log files.
        Arrays.sort(arquivos); // yyyy-MM ordena cronologicamente
        String marca = "(" + uuid + ")";
        // Reads only the last two files by name; lines in older files are never returned.
        for (int i = Math.max(0, arquivos.length - 2); i < arquivos.length; i++) {
            try {
                for (String linha : FileUtils.readLines(arquivos[i], "UTF-8"))
                    if (linha.contains(marca)) acumulado.add(linha);
            } catch (Exception ignorar) {
                // arquivo ilegivel: segue com os outros
            }
        }
        // Keeps the newest max lines in file order. Example: 30 matches with max 10 keeps matches
        // 21 to 30.
        if (acumulado.size() > max) acumulado = new ArrayList<>(acumulado.subList(acumulado.size() - max, acumulado.size()));
        return acumulado;
    }
}
