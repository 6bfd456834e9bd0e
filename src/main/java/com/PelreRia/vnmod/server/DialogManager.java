package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.VNMod;
import com.PelreRia.vnmod.Route;
import com.PelreRia.vnmod.Scenario;
import com.PelreRia.vnmod.messages.DialogMessage;
import com.PelreRia.vnmod.messages.FrameMessage;
import com.PelreRia.vnmod.messages.SessionMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;

/**
 * Estado de sessão de diálogo no servidor: quem está em que .json, em que frame.
 */
public final class DialogManager {

    private DialogManager() {}

    /** O único diálogo aberto de um jogador. */
    public static final class DialogSession {
        /**
         * This is compared with packet ids so packets from an earlier dialog are ignored.
         */
        public final int id;
        public final String dialog;

        /** Diálogo carregado desta sessão. */
        public final DialogLoader.LoadedDialog loaded;

        public final long openedAt = System.currentTimeMillis();
        /**
         * This is the last frame sent. A choice must match firstVisibleFrame of this value.
         */
        public int frame = 0;

        /** Opções visíveis de cada frame, calculadas uma vez. */
        public int[][] visible;

        /** Antirrajada: clique mais recente desta sessão. */
        public long lastChoiceAt = 0L;

        /** Nome do NPC que abriu o diálogo ("" se nenhum). */
        public String npc = "";

        public int cnpcDialogo = -1;
        public Object cnpcNpc;

        DialogSession(int id, DialogLoader.LoadedDialog loaded) {
            this.id = id;
            this.dialog = loaded.name;
            this.loaded = loaded;
        }

        public Scenario getScene() {
            return loaded.scene;
        }

        /** Primeiro frame a partir de {@code from} com pelo menos uma opção; -1 = fim. */
        public int firstVisibleFrame(int from) {
            // A negative start is clamped to 0.
            for (int i = Math.max(0, from); i < visible.length; i++)
                if (visible[i].length > 0) return i;
            return -1;
        }
    }

    /**
     * One session per player UUID. Putting a new one replaces the old without running its close
     * triggers.
     */
    private static final Map<UUID, DialogSession> ACTIVE = new HashMap<>();
    private static int nextId = 1;
    /**
     * This counts nested opens from routes and open actions. Calls at depths 0 to 8 proceed, so at
     * most 9 are nested.
     */
    private static int openDepth = 0;

    // -- Abertura ------------------------------------------------------------

    public static DialogSession openDialog(EntityPlayerMP player, DialogLoader.LoadedDialog loaded) {
        return openDialogForNpc(player, loaded, "");
    }

    /**
     * Abre um diálogo já carregado para o jogador, com o nome do NPC. A
     * primeira rota cujas condições passam abre o diálogo dela no lugar.
     */
    public static DialogSession openDialogForNpc(
        EntityPlayerMP player, DialogLoader.LoadedDialog loaded, String npc
    ) {
        // Limita aberturas encadeadas (evita laço).
        if (openDepth > 8) {
            player.func_145747_a(new ChatComponentText(
                "\u00a7cDialogos abrindo em sequencia demais (loop?)."));
            return null;
        }
        openDepth++;
        try {
            // Routes are tried in order. A route leading back here repeats until the depth limit
            // stops it.
            for (Route route : loaded.scene.routes) {
                if (!ConditionChecker.meetsConditions(player, route.conditions)) continue;
                try {
                    // Roteamento: a primeira rota atendida substitui a cena inteira.
                    return openDialogForNpc(player, DialogLoader.loadForPlayer(player, route.open), npc);
                } catch (DialogLoader.DialogException ex) {
                    player.func_145747_a(new ChatComponentText("\u00a7c" + ex.getMessage()));
                    return null;
                }
            }

            int sessionId = nextId++;
            // After MAX_VALUE - 1 is handed out the counter returns to 1, so ids stay positive.
            if (nextId == Integer.MAX_VALUE) nextId = 1;

            DialogSession session = new DialogSession(sessionId, loaded);
            session.npc = npc == null ? "" : npc;
            // This is computed once at open. Later changes do not shift client indices, and
            // handleChoice checks again.
            session.visible = ConditionChecker.availableChoices(player, loaded.scene.frames);
            ACTIVE.put(player.func_110124_au(), session);
            ULTIMO_NPC.put(player.func_110124_au(), session.npc);

            // Roda antes de enviar o diálogo ao cliente.
            DialogActions.runActions(player, loaded.scene.onOpen, loaded.name, "ao abrir");

            // Only {player} and {npc} are replaced in frame text, and the NPC name loses
            // backslashes and quotes.
            String text = DialogLoader.serialize(loaded.scene, session.visible)
                .replace("{player}", player.func_70005_c_())
                .replace("{npc}", npc == null ? "" : stripEscapes(npc));
            // O nome do arquivo só vai para quem pode editar, em modo criativo.
            String editar = player.field_71075_bZ.field_75098_d && DialogEditor.canEdit(player)
                ? loaded.name : "";
            VNMod.NETWORK.sendTo(new DialogMessage(sessionId, text, editar), player);

            // Preloading happens after the dialog packet is sent.
            PreloadLinks.preloadAssets(player, session);
            return session;
        } finally {
            // The finally keeps the depth balanced on every return and on exceptions.
            openDepth--;
        }
    }

    /** Remove barras invertidas e aspas do nome. */
    private static String stripEscapes(String text) {
        return text.replace("\\", "").replace("\"", "");
    }

    /** Último NPC de cada jogador, para {npc} depois que o diálogo fecha. */
    private static final Map<UUID, String> ULTIMO_NPC = new HashMap<>();

    /** Nome do NPC do diálogo aberto agora (ou o último deste jogador). */
    public static String getNpcName(EntityPlayerMP player) {
        DialogSession session = ACTIVE.get(player.func_110124_au());
        if (session != null) return session.npc;
        String npc = ULTIMO_NPC.get(player.func_110124_au());
        return npc == null ? "" : npc;
    }

    // -- Consultas e navegação -----------------------------------------------

    public static DialogSession getActiveSession(EntityPlayerMP player) {
        return ACTIVE.get(player.func_110124_au());
    }

    /** Sessão viva DESTE jogador com este id; null = diálogo fechado. */
    public static DialogSession getSession(EntityPlayerMP player, int sessionId) {
        DialogSession session = ACTIVE.get(player.func_110124_au());
        return session == null || session.id != sessionId ? null : session;
    }

    public static void setFrame(EntityPlayerMP player, DialogSession session, int frame) {
        session.frame = frame;
        VNMod.NETWORK.sendTo(new FrameMessage(session.id, frame), player);
    }

    /**
     * O cliente fechou o diálogo. {@code completedEnd}: o cliente chegou ao
     * fim; qualquer outro fecho é fuga.
     */
    public static void closeDialog(EntityPlayerMP player, int sessionId, boolean completedEnd) {
        DialogSession session = getSession(player, sessionId);
        if (session == null) return;
        // The session is removed before triggers run, so a chained open sees no active session.
        ACTIVE.remove(player.func_110124_au());

        // Só conta como fim se não restar frame com opções; senão é fuga.
        boolean reachedEnd = completedEnd && session.firstVisibleFrame(session.frame) < 0;

        Scenario scene = session.getScene();
        String next = reachedEnd
            ? DialogActions.runActions(player, scene.onEnd, session.dialog, "ao terminar")
            : DialogActions.runActions(player, scene.onEscape, session.dialog, "ao fechar");

        CnpcDialogHook.runDialogClosed(player, session);

        // Uma ação `open` nos gatilhos encadeia o próximo diálogo, que herda o
        // NPC deste. O teto de profundidade segura o laço.
        if (next != null && getActiveSession(player) == null && !player.field_70128_L) {
            try {
                openDialogForNpc(player, DialogLoader.loadForPlayer(player, next), session.npc);
            } catch (DialogLoader.DialogException ex) {
                player.func_145747_a(new ChatComponentText("\u00a7c" + ex.getMessage()));
            }
        }
    }

    /** Fecha o diálogo aberto e avisa o cliente. */
    public static boolean cancelDialog(EntityPlayerMP player) {
        // Returns false and sends nothing when no dialog is open.
        DialogSession session = ACTIVE.remove(player.func_110124_au());
        if (session == null) return false;
        if (player.field_71135_a != null)
            VNMod.NETWORK.sendTo(new SessionMessage(session.id), player);
        return true;
    }

    /** Esquece a sessão SEM avisar o cliente, se ainda for a ativa. */
    static void forgetSession(EntityPlayerMP player, DialogSession session) {
        // Checking identity keeps a newer session opened in the meantime.
        if (ACTIVE.get(player.func_110124_au()) == session)
            ACTIVE.remove(player.func_110124_au());
    }

    // -- Limpeza -------------------------------------------------------------

    public static void forgetPlayer(UUID uuid) {
        ACTIVE.remove(uuid);
        ULTIMO_NPC.remove(uuid);
    }

    public static void clearAll() {
        // ULTIMO_NPC is kept, so {npc} still resolves after this.
        ACTIVE.clear();
    }
}
