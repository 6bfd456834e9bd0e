package com.PelreRia.vnmod.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.MathHelper;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mapa <b>dialogo -> posicao do NPC</b>, para resolver marcadores {@code {alvo:pasta/arquivo}}
 * em vez de coordenadas fixas.
 *
 * <b>Captura</b>: o {@link EntityJoinWorldEvent}. Todo NPC do CustomNPCs que entra no mundo tem
 * o NBT lido, e o comando {@code vndialog open historia/npc/...} nele diz a qual dialogo ele
 * pertence. A entrada so e regravada se a posicao mudou.
 *
 * <b>Persistencia</b>: {@code config/vnmod/npcs.json}, com uma copia em
 * {@code <save>/vnmod/npcs.json}. Entradas que so a copia do mundo tem sao mescladas no config
 * uma vez por carga.
 */
public final class NpcPositions {

    private static final Logger LOG = LogManager.getLogger("VNMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Comando de abertura de dialogo gravado no NBT do NPC; captura "pasta/arquivo". */
    private static final Pattern CAMINHO = Pattern.compile(
            "vndialog open historia/npc/([A-Za-z0-9_\\-]+/[A-Za-z0-9_\\-]+)");

    /** Marcador {@code {alvo:pasta/arquivo}}, substituido pela posicao do NPC. */
    private static final Pattern ALVO = Pattern.compile(
            "\\{alvo:([A-Za-z0-9_\\-]+/[A-Za-z0-9_\\-]+)\\}");

    public static final class NpcPosition {
        public int x, y, z, dim;
        /** Nome do NPC na ultima captura. */
        public String nome = "";

        @Override
        public String toString() {
            // This is the text resolveTargets inserts, for example "10 64 -3 0".
            return x + " " + y + " " + z + " " + dim;
        }
    }

    /** dialogo relativo (sem ".json") -> posicao. Ordenado, o arquivo sai legivel. */
    private static Map<String, NpcPosition> mapa;
    /** Se a copia do mundo ja foi mesclada nesta carga. */
    private static boolean mesclouMundo;

    private static File configFile() {
        File root = DialogLoader.getDialogFolder();
        return root == null ? null : new File(root, "npcs.json");
    }

    private static File worldConfigFile() {
        File save = DimensionManager.getCurrentSaveRootDirectory();
        return save == null ? null : new File(new File(save, "vnmod"), "npcs.json");
    }

    /**
     * Returns null for a missing file or one that cannot be read. A file that cannot be read is
     * renamed aside first, so the next save does not overwrite its content.
     */
    private static Map<String, NpcPosition> readNpcs(File file) {
        if (file == null || !file.isFile()) return null;
        try {
            return GSON.fromJson(FileUtils.readFileToString(file, "UTF-8"),
                    new TypeToken<Map<String, NpcPosition>>() {}.getType());
        } catch (Exception e) {
            // arquivo ilegivel e guardado ao lado com sufixo .ruim-<tempo>
            File quarentena = new File(file.getParentFile(), file.getName() + ".ruim-" + System.currentTimeMillis());
            boolean guardou = file.renameTo(quarentena);
            LOG.error("[VNMod] {} nao leu ({}); {}", file.getPath(), e.toString(),
                    guardou ? "guardado como " + quarentena.getName() : "nao consegui guardar a copia");
            return null;
        }
    }

    private static synchronized Map<String, NpcPosition> getNpcs() {
        if (mapa == null) {
            mapa = new TreeMap<String, NpcPosition>();
            // The config copy wins: entries from the world copy only fill keys the config lacks.
            mesclouMundo = false;
            Map<String, NpcPosition> doConfig = readNpcs(configFile());
            if (doConfig != null) mapa.putAll(doConfig);
            LOG.info("[VNMod] npcs.json: {} posicoes de NPC carregadas do config", mapa.size());
        }
        if (!mesclouMundo) {
            File save = worldConfigFile();
            if (save != null) {
                // so uma vez por carga; sem save aberto, tenta de novo na proxima chamada
                mesclouMundo = true;
                Map<String, NpcPosition> doMundo = readNpcs(save);
                int migrados = 0;
                if (doMundo != null) for (Map.Entry<String, NpcPosition> entry : doMundo.entrySet()) {
                    if (!mapa.containsKey(entry.getKey())) {
                        mapa.put(entry.getKey(), entry.getValue());
                        migrados++;
                    }
                }
                if (migrados > 0) {
                    LOG.warn("[VNMod] npcs.json: {} posicoes faltavam no config e vieram da copia do mundo", migrados);
                    // saveNpcs also rewrites the world copy with the merged map.
                    saveNpcs(); // grava as entradas migradas no config
                }
            }
        }
        return mapa;
    }

    /** Grava o mapa inteiro no config e na copia do mundo. */
    private static synchronized void saveNpcs() {
        String json = GSON.toJson(mapa);
        // Both files get the same JSON, and a failure on one does not stop the write to the other.
        for (File file : new File[]{ configFile(), worldConfigFile() }) {
            if (file == null) continue;
            try {
                FileUtils.writeStringToFile(file, json, "UTF-8");
            } catch (Exception e) {
                LOG.warn("[VNMod] {} nao gravou: {}", file.getPath(), e.toString());
            }
        }
    }

    /** Tira o cache da memoria (o proximo acesso rele o disco). */
    public static synchronized void clearCache() {
        mapa = null;
        mesclouMundo = false;
    }

    /** Registra/atualiza a posicao; devolve true so quando a entrada MUDOU (primeira captura ou moveu). */
    public static synchronized boolean setPosition(String dialogo, int x, int y, int z, int dim, String nome) {
        NpcPosition existente = getNpcs().get(dialogo);
        // Same coordinates and dimension return false even if the name differs, so a new name
        // alone is not saved.
        if (existente != null && existente.x == x && existente.y == y && existente.z == z && existente.dim == dim) return false;
        NpcPosition posicao = new NpcPosition();
        posicao.x = x;
        posicao.y = y;
        posicao.z = z;
        posicao.dim = dim;
        // A null name keeps the previous name, or "" for a new entry.
        posicao.nome = nome != null ? nome : (existente != null ? existente.nome : "");
        getNpcs().put(dialogo, posicao);
        saveNpcs();
        LOG.info("[VNMod] NPC {} em {} ({})", dialogo, posicao, posicao.nome);
        return true;
    }

    /** A posicao capturada para o dialogo, ou null se nao ha registro. */
    public static synchronized NpcPosition getPosition(String dialogo) {
        return getNpcs().get(dialogo);
    }

    /** Copia do mapa inteiro. */
    public static synchronized Map<String, NpcPosition> getAllPositions() {
        return new LinkedHashMap<String, NpcPosition>(getNpcs());
    }

    /**
     * Resolve os marcadores {@code {alvo:dialogo}}. Null se algum alvo nao tem posicao ainda.
     */
    public static String resolveTargets(String texto) {
        // Text without "{alvo:" comes back unchanged, and null comes back as null.
        if (texto == null || !texto.contains("{alvo:")) return texto;
        Matcher matcher = ALVO.matcher(texto);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            NpcPosition posicao = getPosition(matcher.group(1));
            // One target without a position makes the whole result null, never a partly resolved
            // text.
            if (posicao == null) return null;
            // quoteReplacement stops "$" and "\" in the inserted text from being read as group
            // references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(posicao.toString()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Dialogos de NPC no disco ("pasta/arquivo"), ordenados. */
    public static List<String> listDialogPaths() {
        List<String> dialogos = new ArrayList<String>();
        File root = DialogLoader.getDialogFolder();
        if (root == null) return dialogos;
        File npcRoot = new File(new File(root, "historia"), "npc");
        if (!npcRoot.isDirectory()) return dialogos;
        for (File json : FileUtils.listFiles(npcRoot, new String[]{ "json" }, true)) {
            String relative = npcRoot.toURI().relativize(json.toURI()).getPath().replace('\\', '/');
            // ".json" is stripped from the relative path: "a/b.json" becomes "a/b".
            dialogos.add(relative.substring(0, relative.length() - ".json".length()));
        }
        Collections.sort(dialogos);
        return dialogos;
    }

    /** Gatilho do mapeamento: qualquer entidade entrando no mundo; so interessa o NPC do CustomNPCs. */
    @SubscribeEvent
    public void aoEntrarNoMundo(EntityJoinWorldEvent event) {
        Entity entity = event.entity;
        if (entity == null || event.world == null || event.world.field_72995_K) return;
        // The check uses the class-name prefix, so nothing here refers to CustomNPCs classes
        // directly.
        if (!entity.getClass().getName().startsWith("noppes.npcs.entity.")) return;
        try {
            NBTTagCompound nbt = new NBTTagCompound();
            entity.func_70109_d(nbt); // writeToNBT
            // The pattern is searched over the whole NBT text, so the command can sit in any tag.
            String textoNbt = nbt.toString();
            Matcher matcher = CAMINHO.matcher(textoNbt);
            if (!matcher.find()) return; // NPC sem dialogo: nada a ancorar
            String nome = entity.func_70005_c_();
            // Every NPC with the same dialog that joins overwrites the entry, so the last one
            // loaded decides the position.
            setPosition(matcher.group(1),
                    MathHelper.func_76128_c(entity.field_70165_t),
                    MathHelper.func_76128_c(entity.field_70163_u),
                    MathHelper.func_76128_c(entity.field_70161_v),
                    event.world.field_73011_w.field_76574_g,
                    nome);
        } catch (Throwable e) {
            // falha na leitura do NPC nao interrompe o carregamento do mundo
        }
    }
}
