/*
 * Drives a scripted story test for operators. Steps are read from teste_historia.json in the
 * dialog folder, and the player's position in the list is kept in persistent NBT. reloadSteps
 * parses the file again only when its modification time changes. It builds a flat step list plus a
 * compact JSON summary of sections, groups and step labels, which openStepsMenu sends to the
 * client together with the current index. applyStepAction then runs, warps to, selects or restarts
 * a step. Every command goes through CommandRunner's console path with {player} replaced by the
 * player's name.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.VNMod;
import com.PelreRia.vnmod.messages.JsonSyncMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ChatComponentText;

public final class StoryTest {

    public static final String ARQUIVO = "teste_historia.json";
    private static final String CHAVE = "vnTestePasso";

    /**
     * Action codes for applyStepAction; any code other than 1, 2 or 3 falls to the run branch.
     */
    public static final int ACAO_RODAR = 0;
    public static final int ACAO_WARP = 1;
    public static final int ACAO_DEFINIR = 2;

    public static final int ACAO_REINICIAR = 3;

    /**
     * One entry of the flat list: a label, the dialog to open, an optional warp name, and commands
     * run before the dialog opens.
     */
    public static final class Step {
        public final String rotulo;
        public final String dialogo;
        public final String warp;
        public final List<String> comandos;

        Step(String rotulo, String dialogo, String warp, List<String> comandos) {
            this.rotulo = rotulo;
            this.dialogo = dialogo;
            this.warp = warp;
            this.comandos = comandos;
        }
    }

    /**
     * These three fields are replaced together only after a full successful parse; lido holds the
     * file's lastModified from that parse, or -1 when there is no file.
     */
    private static List<Step> passos = new ArrayList<Step>();
    private static String resumo = "{\"secoes\":[]}";
    private static long lido = -1;

    private StoryTest() {}

    private static File stepsFile() {
        File dir = DialogLoader.getDialogFolder();
        return dir == null ? null : new File(dir, ARQUIVO);
    }

    private static synchronized void reloadSteps() {
        File file = stepsFile();
        // A deleted file empties the list and summary instead of keeping stale steps.
        if (file == null || !file.isFile()) {
            passos = new ArrayList<Step>();
            resumo = "{\"secoes\":[]}";
            lido = -1;
            return;
        }
        // An unchanged timestamp means the cached steps are current, so the file is not read.
        if (file.lastModified() == lido) return;

        List<Step> novos = new ArrayList<Step>();
        JsonObject resumoSecoes = new JsonObject();
        JsonArray secoesResumo = new JsonArray();
        Reader r = null;
        try {
            r = new InputStreamReader(new FileInputStream(file), "UTF-8");
            // Expected shape: secoes[] holding titulo and grupos[], each group holding titulo and
            // passos[] with rotulo, dialogo, optional warp and optional comandos; a missing
            // required field throws and aborts the whole parse.
            JsonObject doc = new JsonParser().parse(r).getAsJsonObject();
            for (JsonElement seEl : doc.getAsJsonArray("secoes")) {
                JsonObject se = seEl.getAsJsonObject();
                JsonObject secRes = new JsonObject();
                secRes.addProperty("titulo", se.get("titulo").getAsString());
                JsonArray gruposRes = new JsonArray();
                for (JsonElement grEl : se.getAsJsonArray("grupos")) {
                    JsonObject gr = grEl.getAsJsonObject();
                    JsonObject grRes = new JsonObject();
                    grRes.addProperty("titulo", gr.get("titulo").getAsString());
                    JsonArray passosRes = new JsonArray();
                    for (JsonElement pEl : gr.getAsJsonArray("passos")) {
                        JsonObject p = pEl.getAsJsonObject();
                        List<String> cmds = new ArrayList<String>();
                        if (p.has("comandos")) {
                            for (JsonElement c : p.getAsJsonArray("comandos")) {
                                cmds.add(c.getAsString());
                            }
                        }
                        // An absent warp and a JSON null warp both become null.
                        String warp = p.has("warp") && !p.get("warp").isJsonNull()
                                ? p.get("warp").getAsString() : null;
                        String rotulo = p.get("rotulo").getAsString();
                        novos.add(new Step(rotulo,
                                p.get("dialogo").getAsString(), warp, cmds));

                        JsonObject pRes = new JsonObject();
                        // For each step, the summary keeps only the label under "r" and whether it
                        // has a warp under "w".
                        pRes.addProperty("r", rotulo);
                        pRes.addProperty("w", warp != null);
                        passosRes.add(pRes);
                    }
                    grRes.add("passos", passosRes);
                    gruposRes.add(grRes);
                }
                secRes.add("grupos", gruposRes);
                secoesResumo.add(secRes);
            }
            resumoSecoes.add("secoes", secoesResumo);
            // Because nothing is assigned before this point, a parse error keeps the previous
            // steps, and lido stays unchanged, so the file is read again on the next call.
            passos = novos;
            resumo = resumoSecoes.toString();
            lido = file.lastModified();
        } catch (Exception e) {
            System.err.println("[VNMod] " + ARQUIVO + " ilegivel: " + e);
        } finally {
            if (r != null) {
                try { r.close(); } catch (Exception ignored) {}
            }
        }
    }

    public static boolean isTester(EntityPlayer player) {
        return player.func_70003_b(2, "vnprogresso");
    }

    private static NBTTagCompound persistedData(EntityPlayer player) {
        NBTTagCompound root = player.getEntityData();
        // Creates the PlayerPersisted compound on first use, so reads and writes of the step index
        // go to the same tag.
        if (!root.func_74764_b("PlayerPersisted")) {
            root.func_74782_a("PlayerPersisted", new NBTTagCompound());
        }
        return root.func_74775_l("PlayerPersisted");
    }

    public static int getStepIndex(EntityPlayer player) {
        return persistedData(player).func_74762_e(CHAVE);
    }

    private static void setStepIndex(EntityPlayer player, int index) {
        NBTTagCompound nbt = persistedData(player);
        // Negative indexes are stored as 0.
        nbt.func_74768_a(CHAVE, Math.max(0, index));
        player.getEntityData().func_74782_a("PlayerPersisted", nbt);
    }

    private static void sendMessage(EntityPlayer player, String message) {
        player.func_145747_a(new ChatComponentText(message));
    }

    private static void runCommandForPlayer(EntityPlayerMP player, String command) {
        // The command runs from the console, not as the player; every "{player}" in it is
        // replaced.
        CommandRunner.runConsoleOrServerCommand(command.replace("{player}", player.func_70005_c_()));
    }

    public static void openStepsMenu(EntityPlayerMP player) {
        if (!isTester(player)) {
            sendMessage(player, "\u00a7c[Teste] So OP usa o item de teste.");
            return;
        }
        reloadSteps();
        // The list is empty when the file is missing, has no steps, or has never parsed
        // successfully.
        if (passos.isEmpty()) {
            sendMessage(player, "\u00a7c[Teste] Sem config/vnmod/" + ARQUIVO
                    + " (rode o normalizar.py --instalar).");
            return;
        }
        VNMod.NETWORK.sendTo(
                new JsonSyncMessage(resumo, getStepIndex(player)),
                player);
    }

    public static void handleTestItem(EntityPlayerMP player) {
        if (!isTester(player)) {
            sendMessage(player, "\u00a7c[Teste] So OP usa o item de teste.");
            return;
        }
        reloadSteps();
        // Using the item runs the step at the stored index, and the run branch then advances that
        // index.
        applyStepAction(player, ACAO_RODAR, getStepIndex(player));
    }

    public static void applyStepAction(EntityPlayerMP player, int acao, int indice) {
        if (!isTester(player)) return;
        reloadSteps();

        // Restart ignores indice: it resets progress with "vnprogresso <name> zerar" and stores
        // index 0.
        if (acao == ACAO_REINICIAR) {
            runCommandForPlayer(player, "vnprogresso {player} zerar");
            setStepIndex(player, 0);
            sendMessage(player, "\u00a7e[Teste] Reiniciado: progresso zerado, "
                    + "passo 0 de " + passos.size() + ".");
            return;
        }

        // This check comes after the restart branch, so restart works even with an empty list;
        // after the last step of 5 runs, the stored index is 5 and the next use lands here.
        if (indice < 0 || indice >= passos.size()) {
            sendMessage(player, "\u00a7e[Teste] Fim da lista (" + passos.size()
                    + " passos). Reinicie pelo menu.");
            return;
        }

        Step s = passos.get(indice);
        switch (acao) {
            case ACAO_WARP: {
                if (s.warp == null) {
                    sendMessage(player, "\u00a7e[Teste] Este passo nao tem warp.");
                    return;
                }
                // Warp only teleports the player; the stored index stays the same.
                runCommandForPlayer(player, "warp " + s.warp + " {player}");
                sendMessage(player, "\u00a77[Teste] Warp " + s.warp);
                return;
            }
            case ACAO_DEFINIR: {
                // Select only stores the index and runs nothing; e.g. selecting 4 makes the next
                // item use run step 4.
                setStepIndex(player, indice);
                sendMessage(player, "\u00a7e[Teste] Passo atual: " + indice + "  " + s.rotulo);
                return;
            }
            default: {

                // Order is warp, step commands, then "vndialog open", then storing indice + 1;
                // e.g. running step 2 of 5 stores 3 and names step 3 as next, while running step 4
                // stores 5 and shows "(fim)".
                if (s.warp != null) runCommandForPlayer(player, "warp " + s.warp + " {player}");
                for (String comando : s.comandos) runCommandForPlayer(player, comando);
                runCommandForPlayer(player, "vndialog open " + s.dialogo + " {player}");
                setStepIndex(player, indice + 1);
                String proximo = indice + 1 < passos.size()
                        ? passos.get(indice + 1).rotulo : "(fim)";
                sendMessage(player, "\u00a77[Teste] " + indice + ": " + s.rotulo
                        + "  \u00a78| proximo: " + proximo);
                return;
            }
        }
    }
}
