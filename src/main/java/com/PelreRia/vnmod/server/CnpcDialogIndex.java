package com.PelreRia.vnmod.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayer;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides which dialogs of Custom NPC+ are played in VN instead of in the game's
 * normal window.
 *
 * <p>A VN dialog file claims a CNPC dialog through a field
 * "{@code cnpc}": &lt;the CNPC dialog ID&gt;, which is used to build the index.
 * The toggle for the whole server is kept in cnpc.properties.
 */
public final class CnpcDialogIndex
{

    private static final Logger LOG = LogManager.getLogger("VNMod");

    /**
     * Pulls the "cnpc" number out of a JSON reading it as text, without parsing it.
     */
    private static final Pattern CAMPO = Pattern.compile("\"cnpc\"\\s*:\\s*(-?\\d+)");

    /**
     * Language folders such as "pt_BR" or "en_US"; skipped at the top level.
     */
    private static final Pattern IDIOMA = Pattern.compile("[a-z]{2}_[A-Z]{2}");

    /**
     * The only accepted name characters in a dialog path: that closes the way to
     * "../" without the need to block it one by one.
     */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_\\-]+");

    /**
     * CNPC dialog ID -> relative path of the VN dialog. Built on the first use.
     */
    private static Map<Integer, String> indice;

    /**
     * Every path that claims each CNPC dialog ID, including the ones that lost to
     * another file.
     */
    private static Map<Integer, List<String>> todos = new HashMap<>();

    /**
     * Problems spotted while building the index (two dialogs saying they answer the
     * same game dialog, for example).
     */
    private static List<String> avisos = new ArrayList<>();

    /**
     * Whether the mod plays its version of the dialog instead of the game's normal
     * window.
     */
    private static boolean substituir = true;

    /**
     * Players who turned the feature off. Kept only in memory.
     */
    private static final Set<UUID> DESLIGADO = new HashSet<>();

    private CnpcDialogIndex()
    {
    }

    /**
     * The VN dialog that answers this game dialog.
     *
     * @param dialogId The game dialog ID.
     * @return Relative path of the VN dialog (without ".json"), or null when there is
     *         none.
     */
    public static synchronized String getDialogName(int dialogId)
    {
        loadIndex();
        return indice.get(dialogId);
    }

    public static synchronized boolean isReplaceEnabled()
    {
        loadIndex();
        return substituir;
    }

    /**
     * How many game dialogs have a VN version.
     */
    public static synchronized int getDialogCount()
    {
        loadIndex();
        return indice.size();
    }

    /**
     * Other dialogs that also claim this game dialog ID.
     *
     * @param dialogId The game dialog ID.
     * @param exclude Path of the dialog being played now (not listed).
     * @return The other paths. Empty in the normal case.
     */
    public static synchronized List<String> otherDialogsFor(int dialogId, String exclude)
    {
        loadIndex();
        List<String> resultado = new ArrayList<>();
        List<String> lista = todos.get(dialogId);
        if (lista != null)
        {
            for (String caminho : lista)
            {
                if (!caminho.equals(exclude))
                {
                    resultado.add(caminho);
                }
            }
        }
        return resultado;
    }

    /**
     * The problems found when the index was built. Empty in the normal case.
     */
    public static synchronized List<String> getWarnings()
    {
        loadIndex();
        // A copy, so callers cannot change the stored warnings.
        return new ArrayList<>(avisos);
    }

    /**
     * Whether this player turned the feature off.
     *
     * @param player The player.
     * @return true to use the normal dialogs.
     */
    public static boolean isDisabledFor(EntityPlayer player)
    {
        return DESLIGADO.contains(player.func_110124_au());
    }

    /**
     * Turns the feature on or off for one player.
     *
     * @param player The player.
     * @param disabled true to use the normal dialogs.
     */
    public static void setDisabledFor(EntityPlayer player, boolean disabled)
    {
        if (disabled)
        {
            DESLIGADO.add(player.func_110124_au());
        }
        else
        {
            DESLIGADO.remove(player.func_110124_au());
        }
    }

    /**
     * Changes the toggle and remembers it in cnpc.properties, so that it survives
     * the restart.
     *
     * @param value true to play the mod's version.
     */
    public static synchronized void setReplaceEnabled(boolean value)
    {
        // Loaded first: a later first load would read cnpc.properties and overwrite the value set
        // here.
        loadIndex();
        substituir = value;
        File dir = DialogLoader.getDialogFolder();
        if (dir == null)
        {
            // Without a dialog folder the new value lives only in memory.
            return;
        }
        Properties props = new Properties();
        // The file is rewritten holding this one key.
        props.setProperty("substituir", String.valueOf(value));
        OutputStream saida = null;
        try
        {
            saida = new FileOutputStream(new File(dir, "cnpc.properties"));
            props.store(saida, "VN Mod: true = dialogos do Custom NPC+ com versao VN abrem no VN");
        }
        catch (Exception erro)
        {
            LOG.warn("[VNMod] nao gravou cnpc.properties: {}", erro.toString());
        }
        finally
        {
            try
            {
                if (saida != null)
                {
                    saida.close();
                }
            }
            catch (Exception ignorado)
            {
            }
        }
    }

    /**
     * Drops the index so that the next use re-reads it.
     */
    public static synchronized void clearIndex()
    {
        // The next load also re-reads the toggle from cnpc.properties.
        indice = null;
    }

    /**
     * Drops the index and forgets which players turned the feature off.
     */
    public static synchronized void resetAll()
    {
        indice = null;
        DESLIGADO.clear();
    }

    /**
     * Scans the VN folder and builds the index, logging every warning found.
     */
    private static void loadIndex()
    {
        // Callers hold the class lock; every caller is synchronized.
        if (indice != null)
        {
            return;
        }
        Map<Integer, String> mapa = new HashMap<>();
        List<String> avisos = new ArrayList<>();
        todos = new HashMap<>();
        File dir = DialogLoader.getDialogFolder();
        if (dir != null)
        {
            readReplaceFlag(dir);
            scanDirectory(dir, "", mapa, avisos, 0);
        }
        // Assigned even when there is no folder, so an empty index stays until cleared.
        indice = mapa;
        CnpcDialogIndex.avisos = avisos;
        LOG.info("[VNMod] {} dialogo(s) do Custom NPC+ com versao VN", mapa.size());
        for (String aviso : avisos)
        {
            LOG.warn("[VNMod] {}", aviso);
        }
    }

    private static void readReplaceFlag(File dir)
    {
        // Set before reading, so a missing or unreadable file means true. Any value but "false" in
        // any case keeps it on: "no" gives true.
        substituir = true; // by default, it plays the mod's version
        File arquivo = new File(dir, "cnpc.properties");
        if (!arquivo.isFile())
        {
            return;
        }
        InputStream entrada = null;
        try
        {
            entrada = new FileInputStream(arquivo);
            Properties props = new Properties();
            props.load(entrada);
            substituir = !"false".equalsIgnoreCase(props.getProperty("substituir", "true").trim());
        }
        catch (Exception erro)
        {
            LOG.warn("[VNMod] cnpc.properties ilegivel: {}", erro.toString());
        }
        finally
        {
            try
            {
                if (entrada != null)
                {
                    entrada.close();
                }
            }
            catch (Exception ignorado)
            {
            }
        }
    }

    /**
     * Walks the dialog tree looking for JSON files with the "cnpc" field. Language
     * folders at the top level are skipped.
     *
     * @param dir Folder to read.
     * @param prefix Path of this folder from the VN base (for the dialog path).
     * @param mapa Index being built.
     * @param avisos Problems found, for the report.
     * @param depth Depth, against loops made with symlinks.
     */
    private static void scanDirectory(File dir, String prefix, Map<Integer, String> mapa, List<String> avisos, int depth)
    {
        // The root is depth 0, so folders down to depth 8 are read.
        if (depth > 8)
        {
            return;
        }
        // Null when the folder cannot be listed; that branch is skipped quietly.
        File[] itens = dir.listFiles();
        if (itens == null)
        {
            return;
        }
        // File.listFiles has no set order, so which of two files claiming one ID wins can differ
        // between systems.
        for (File item : itens)
        {
            String nome = item.getName();
            if (item.isDirectory())
            {
                // A folder with other characters is skipped with everything below it.
                if (!SEGMENT.matcher(nome).matches())
                {
                    continue;
                }
                // Only at the top; a nested "pt_BR" folder is scanned.
                if (depth == 0 && IDIOMA.matcher(nome).matches())
                {
                    continue; // language folder
                }
                scanDirectory(item, prefix + nome + "/", mapa, avisos, depth + 1);
            }
            else if (nome.toLowerCase().endsWith(".json"))
            {
                String path = nome.substring(0, nome.length() - 5);
                if (!SEGMENT.matcher(path).matches())
                {
                    continue;
                }
                Integer cnpcId = readDialogId(item);
                if (cnpcId == null || cnpcId < 0)
                {
                    continue;
                }
                // Always joined with "/", whatever the system: "cap1/intro".
                String relativo = prefix + path;
                // Recorded for every dialog with the ID, also the ones that lose to
                // an earlier file
                List<String> lista = todos.get(cnpcId);
                if (lista == null)
                {
                    todos.put(cnpcId, lista = new ArrayList<>());
                }
                lista.add(relativo);
                String jaTem = mapa.get(cnpcId);
                if (jaTem != null)
                {
                    avisos.add("dialogo CNPC " + cnpcId + " assumido por dois dialogos: "
                            + jaTem + " e " + relativo + " (vale o primeiro)");
                }
                else
                {
                    mapa.put(cnpcId, relativo);
                }
            }
        }
    }

    /**
     * Reads the "cnpc" field of a dialog JSON.
     *
     * @param arquivo JSON to read.
     * @return The ID, or null when the file has no integer field, is too large or
     *         cannot be read.
     */
    private static Integer readDialogId(File arquivo)
    {
        try
        {
            // 2 * 1024 * 1024 = 2,097,152 bytes.
            if (arquivo.length() > 2 * 1024 * 1024)
            {
                // Files over 2 MB are not read
                return null;
            }
            String conteudo = FileUtils.readFileToString(arquivo, "UTF-8");
            Matcher casou = CAMPO.matcher(conteudo);
            // A number too large for an int, such as 99999999999, throws in valueOf and ends up as
            // null.
            return casou.find() ? Integer.valueOf(casou.group(1)) : null;
        }
        catch (Exception erro)
        {
            return null;
        }
    }
}
