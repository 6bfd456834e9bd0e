package com.PelreRia.vnmod.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Avalia dialogo/quest/cnpc_disponivel por reflexao contra o Custom NPC+, em
 * vez de linkar em tempo de compilacao: sem o mod, as checagens so dao false.
 *
 * Isto so le o estado que o NPC ja gravou no jogador.
 */
public final class NpcProgressChecker {

    // Formatos aceitos para as regras de dialogo e quest.
    public static final Pattern DIALOGO = Pattern.compile("\\d+");
    /**
     * Group 1 is the quest id and group 2 the optional state. Matching ignores case, so "1453
     * ATIVA" gives id 1453 and, after lowercasing, state "ativa".
     */
    public static final Pattern QUEST = Pattern.compile("(\\d+)(?:\\s+(concluida|ativa|pronta|aceitavel))?", Pattern.CASE_INSENSITIVE);

    /** Checa o formato de uma "regra" (<tipo> <valor>); @return mensagem de erro ou null se ok. */
    public static String validateInput(String type, String input) {
        // type and input must not be null. Types other than these three are not checked and always
        // return null.
        if (type.equals("dialogo") && !DIALOGO.matcher(input.trim()).matches())
            return "Dialogo invalido \"" + input + "\" (use o id do dialogo do CNPC, ex.: 3556)";
        if (type.equals("quest") && !QUEST.matcher(input.trim()).matches())
            return "Quest invalida \"" + input + "\" (use: 1453 concluida|ativa|pronta|aceitavel)";
        // cnpc_disponivel uses the same digits-only format as dialogo.
        if (type.equals("cnpc_disponivel") && !DIALOGO.matcher(input.trim()).matches())
            return "Dialogo invalido \"" + input + "\" (use o id do dialogo do CNPC, ex.: 3556)";
        return null;
    }

    // ---- reflexao cacheada: resolve tudo uma vez, depois so invoke/get ----
    private static boolean tentou;
    private static Method playerDataGet;
    private static Field dialogData, dialogsRead, questData, activeQuests, finishedQuests;
    private static Field questDataQuest, questInterface;
    private static Method isCompleted;
    private static Field questCtrlInstance, questCtrlQuests;
    private static Method canQuestBeAccepted;

    private NpcProgressChecker() {
    }

    /** @return se o Custom NPC+ esta presente e com a estrutura esperada. */
    public static synchronized boolean isAvailable() {
        // Resolution is attempted only once; after a failure it is not retried, and the result is
        // read from playerDataGet.
        if (tentou) return playerDataGet != null;
        tentou = true;
        try {
            Class<?> playerData = Class.forName("noppes.npcs.controllers.data.PlayerData");
            Class<?> playerDialogData = Class.forName("noppes.npcs.controllers.data.PlayerDialogData");
            Class<?> playerQuestData = Class.forName("noppes.npcs.controllers.data.PlayerQuestData");
            Class<?> questData = Class.forName("noppes.npcs.controllers.data.QuestData");
            Class<?> quest = Class.forName("noppes.npcs.controllers.data.Quest");
            Class<?> questIface = Class.forName("noppes.npcs.quests.QuestInterface");
            Class<?> questCtrl = Class.forName("noppes.npcs.controllers.QuestController");
            Class<?> playerQuestCtrl = Class.forName("noppes.npcs.controllers.PlayerQuestController");

            NpcProgressChecker.dialogData = playerData.getField("dialogData");
            NpcProgressChecker.dialogsRead = playerDialogData.getField("dialogsRead");
            NpcProgressChecker.questData = playerData.getField("questData");
            NpcProgressChecker.activeQuests = playerQuestData.getField("activeQuests");
            NpcProgressChecker.finishedQuests = playerQuestData.getField("finishedQuests");
            questDataQuest = questData.getField("quest");
            NpcProgressChecker.questInterface = quest.getField("questInterface");
            NpcProgressChecker.isCompleted = questIface.getMethod("isCompleted", playerData);
            NpcProgressChecker.questCtrlInstance = questCtrl.getField("Instance");
            NpcProgressChecker.questCtrlQuests = questCtrl.getField("quests");
            NpcProgressChecker.canQuestBeAccepted = playerQuestCtrl.getMethod("canQuestBeAccepted", quest, EntityPlayer.class);
            // Assigned last, so it is non-null only when every lookup above succeeded; isAvailable
            // uses it as the success flag.
            playerDataGet = playerData.getMethod("get", EntityPlayer.class);
        } catch (Throwable t) {
            playerDataGet = null;
            // A missing class means the mod is absent and stays silent; any other failure means a
            // different structure and is reported.
            if (!(t instanceof ClassNotFoundException))
                System.err.println("[vnmod] Custom NPC+ encontrado, mas diferente do esperado: " + t);
        }
        return playerDataGet != null;
    }

    // ---- checagens ----

    /** dialogo: o jogador ja leu o dialogo de id {@code dialogId}? */
    @SuppressWarnings("unchecked")
    public static boolean hasDialogRead(EntityPlayer player, String dialogId) throws Exception {
        if (!isAvailable()) return false;
        // Invoked as a static method with a null target.
        Object playerData = playerDataGet.invoke(null, player);
        if (playerData == null) return false;
        Set<Integer> read = (Set<Integer>) dialogsRead.get(dialogData.get(playerData));
        // Integer.valueOf throws NumberFormatException for a digit string outside int range, and
        // that exception reaches the caller.
        return read != null && read.contains(Integer.valueOf(dialogId.trim()));
    }

    /**
     * quest: concluida/ativa/pronta/aceitavel; {@code concluida} e o padrao.
     * "pronta" quer dizer que a quest esta ativa e seus objetivos estao completos.
     */
    @SuppressWarnings("unchecked")
    public static boolean hasQuestStatus(EntityPlayer player, String input) throws Exception {
        Matcher m = QUEST.matcher(input.trim());
        // The format is checked first, so malformed input returns false without triggering class
        // resolution.
        if (!m.matches() || !isAvailable()) return false;
        Integer id = Integer.valueOf(m.group(1));
        String estado = m.group(2) == null ? "concluida" : m.group(2).toLowerCase();

        Object playerData = playerDataGet.invoke(null, player);
        if (playerData == null) return false;
        Object questData = NpcProgressChecker.questData.get(playerData);

        if (estado.equals("concluida")) {
            Map<Integer, Object> finished = (Map<Integer, Object>) finishedQuests.get(questData);
            return finished.containsKey(id);
        }

        Map<Integer, Object> active = (Map<Integer, Object>) activeQuests.get(questData);
        if (estado.equals("ativa")) return active.containsKey(id);

        if (estado.equals("pronta")) {
            Object questD = active.get(id);
            if (questD == null) return false;
            Object quest = questDataQuest.get(questD);
            Object iface = quest == null ? null : questInterface.get(quest);
            // Only Boolean.TRUE counts as ready; null or any other result gives false.
            return iface != null && Boolean.TRUE.equals(isCompleted.invoke(iface, playerData));
        }

        // "aceitavel": pergunta ao CNPC se o jogador pode aceitar a quest
        Map<Integer, Object> all = (Map<Integer, Object>) questCtrlQuests.get(questCtrlInstance.get(null));
        Object quest = all.get(id);
        if (quest == null) return true; // quest desconhecida pelo QuestController conta como aceitavel
        // Called statically with the quest object and the player; only Boolean.TRUE counts as
        // acceptable.
        return Boolean.TRUE.equals(canQuestBeAccepted.invoke(null, quest, player));
    }
}
