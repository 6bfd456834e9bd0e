package com.PelreRia.vnmod.server;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Copies the bundled example dialogs into the root folder at most once per path. The marker file
 * keeps the paths already considered.
 */
public final class ExampleDialogInstaller {

    private static final String RESOURCE_ROOT = "/assets/vnmod/example_dialogs/";
    private static final String MARKER = ".exemplos_instalados";

    /** Exemplos assumidos como ja instalados quando o marcador existe mas nao tem entradas. */
    private static final String[] LEGACY = {
            "gx/alexis_boas_vindas",
            "gx/jagger_desafio",
            "gx/abidos_farao"
    };

    private ExampleDialogInstaller() {
    }

    /**
     * Instala os exemplos que nunca foram instalados neste mundo. Cada caminho entra no marcador
     * assim que e considerado (mesmo se o operador deletar depois, nao volta). Se nada for
     * instalado e o marcador ja existe, nada e escrito.
     */
    public static void install() {
        File root = DialogLoader.getDialogFolder();
        if (root == null) return;

        List<String> exemplos = loadExampleIndex();
        // An empty or missing index returns before the marker is touched, so no marker is created.
        if (exemplos.isEmpty()) return;

        File marker = new File(root, MARKER);
        Set<String> conhecidos = new LinkedHashSet<String>();
        if (marker.exists()) {
            try {
                boolean temEntrada = false;
                for (String raw : FileUtils.readLines(marker, "UTF-8")) {
                    String linha = raw.trim();
                    // Blank lines, "#" comments and names rejected by normalizeName are skipped
                    // and do not count as entries.
                    if (linha.isEmpty() || linha.startsWith("#") || DialogLoader.normalizeName(linha) == null) continue;
                    conhecidos.add(linha);
                    temEntrada = true;
                }
                // A marker with no valid entries is read as holding the LEGACY paths, so those
                // examples are not installed again.
                if (!temEntrada) Collections.addAll(conhecidos, LEGACY); // marcador vazio: assume legado
            } catch (Exception e) {
                e.printStackTrace();
                // Any read failure aborts the whole install, and the marker is left unchanged.
                return; // melhor nao instalar nada do que instalar em cima do estado errado
            }
        }

        int instalados = 0;
        for (String caminho : exemplos) {
            if (conhecidos.contains(caminho)) continue;
            // The path is recorded before the existence check, so an example the operator deleted
            // is never recreated.
            conhecidos.add(caminho); // instalado ou nao, nunca mais pergunto por este
            File destino = new File(root, caminho + ".json");
            // An existing file is never overwritten, but the path still goes into the marker.
            if (destino.exists()) continue; // o operador ja tem um arquivo com esse nome
            InputStream source = ExampleDialogInstaller.class.getResourceAsStream(RESOURCE_ROOT + caminho + ".json");
            if (source == null) continue; // exemplo declarado no indice mas nao empacotado
            try {
                FileUtils.copyInputStreamToFile(source, destino);
                instalados++;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(source);
            }
        }

        // The marker is rewritten when something was installed or when it did not exist yet. A
        // first run that installs nothing still creates it.
        if (instalados == 0 && marker.exists()) return; // nada novo e marcador ja existe: nada a fazer

        // Grava o marcador com todos os caminhos conhecidos; com entradas, a proxima leitura
        // nao cai no fallback LEGACY.
        try {
            StringBuilder corpo = new StringBuilder();
            corpo.append("# Dialogos de exemplo ja instalados neste mundo.\n");
            corpo.append("# Remova uma linha (ou este arquivo) para reinstalar o exemplo.\n");
            // The LinkedHashSet keeps the old entries first and appends the new ones in index
            // order.
            for (String caminho : conhecidos) corpo.append(caminho).append('\n');
            FileUtils.writeStringToFile(marker, corpo.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (instalados > 0) {
            System.out.println("[VNMOD] " + instalados + " dialogo(s) de exemplo instalados em " + root);
        }
    }

    /** Le o indice dos exemplos empacotados (um caminho por linha). */
    private static List<String> loadExampleIndex() {
        List<String> caminhos = new ArrayList<String>();
        InputStream source = ExampleDialogInstaller.class.getResourceAsStream(RESOURCE_ROOT + "index.txt");
        if (source == null) return caminhos; // mod sem exemplos: nada a instalar
        try {
            for (String linha : IOUtils.readLines(source, "UTF-8")) {
                // Index lines pass through normalizeName, and lines it returns null for are
                // dropped.
                String caminho = DialogLoader.normalizeName(linha);
                if (caminho != null) caminhos.add(caminho);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(source);
        }
        return caminhos;
    }
}
