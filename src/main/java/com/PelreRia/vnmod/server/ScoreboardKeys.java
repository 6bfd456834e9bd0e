/*
 * Scans every .json file under the dialog folder and a sibling "duelmod" folder for scoreboard
 * names used in conditions or in "scoreboard players" commands. The names come back sorted and
 * without duplicates because they are gathered in a TreeSet. createScoreboardObjectives passes
 * that list to Progresso.setTrackedNames and creates each missing name as a dummy objective on the
 * first world's scoreboard. It then calls Progresso.migrateScoreboard. describeObjectives reports,
 * for each name, whether it exists.
 */
package com.PelreRia.vnmod.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.scoreboard.IScoreObjectiveCriteria;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ScoreboardKeys {

    private static final Logger LOG = LogManager.getLogger("VNMod");

    /**
     * Captures a name of 1 to 16 letters, digits, '_', '.' or '-' at the start of a "value" string
     * when a comparison operator follows, e.g. "value": "pontos>=3" yields pontos.
     */
    private static final Pattern CONDICAO = Pattern.compile(
            "\"value\"\\s*:\\s*\"([A-Za-z0-9_.\\-]{1,16})\\s*(?:>=|<=|!=|=|>|<)");

    private static final Pattern COMANDO = Pattern.compile(
            "scoreboard players (?:set|add|remove|reset|operation) \\S+ ([A-Za-z0-9_.\\-]{1,16})");

    private ScoreboardKeys() {}

    public static List<String> collectScoreKeys() {
        TreeSet<String> chaves = new TreeSet<String>();
        File raiz = DialogLoader.getDialogFolder();
        // A missing folder, or a path that is not a directory, gives an empty list.
        if (raiz == null || !raiz.isDirectory()) return new ArrayList<String>(chaves);

        List<File> arquivos = new ArrayList<File>(
                FileUtils.listFiles(raiz, new String[] { "json" }, true));

        File duelmod = new File(raiz.getParentFile(), "duelmod");
        if (duelmod.isDirectory()) {
            arquivos.addAll(FileUtils.listFiles(duelmod, new String[] { "json" }, true));
        }

        for (File f : arquivos) {
            // Files anywhere inside a ".lixeira" directory are ignored.
            if (f.getPath().contains(File.separator + ".lixeira" + File.separator)) continue;
            try {
                String texto = FileUtils.readFileToString(f, "UTF-8");
                Matcher mc = CONDICAO.matcher(texto);
                while (mc.find()) chaves.add(mc.group(1));
                Matcher mk = COMANDO.matcher(texto);
                while (mk.find()) chaves.add(mk.group(1));
            } catch (Exception e) {
                LOG.warn("[VNMod] nao leu {}: {}", f, e.toString());
            }
        }
        
        return new ArrayList<String>(chaves);
    }

    public static List<String> createScoreboardObjectives() {
        List<String> criadas = new ArrayList<String>();
        MinecraftServer server = MinecraftServer.func_71276_C();
        // Without a server or a loaded world, the method returns at once, with no scan and no
        // Progresso calls.
        if (server == null || server.field_71305_c == null || server.field_71305_c.length == 0) {
            return criadas;
        }
        Scoreboard board = server.field_71305_c[0].func_96441_U();
        List<String> chaves = collectScoreKeys();
        Progresso.setTrackedNames(chaves);
        for (String nome : chaves) {
            // Existing objectives are left as they are and are not included in the returned list.
            if (board.func_96518_b(nome) != null) continue; // ja' existe, nao mexe
            try {
                board.func_96535_a(nome, IScoreObjectiveCriteria.field_96641_b); // "dummy"
                criadas.add(nome);
            } catch (Exception e) {
                LOG.warn("[VNMod] nao criou o placar {}: {}", nome, e.toString());
            }
        }
        if (!criadas.isEmpty()) {
            LOG.info("[VNMod] placares criados: {}", criadas);
        }
        Progresso.migrateScoreboard();
        return criadas;
    }

    public static List<String> describeObjectives() {
        List<String> linhas = new ArrayList<String>();
        MinecraftServer server = MinecraftServer.func_71276_C();
        Scoreboard board = (server != null && server.field_71305_c != null
                && server.field_71305_c.length > 0)
                ? server.field_71305_c[0].func_96441_U() : null;
        for (String nome : collectScoreKeys()) {
            boolean existe = board != null && board.func_96518_b(nome) != null;
            // Each key becomes a line such as "pontos (ok)" or "pontos (FALTA)"; when no world is
            // loaded, every key is marked FALTA.
            linhas.add(nome + (existe ? " (ok)" : " (FALTA)"));
        }
        return linhas;
    }
}
