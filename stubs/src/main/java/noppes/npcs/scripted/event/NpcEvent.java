// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.scripted.event;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.player.EntityPlayerMP;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.scripted.entity.ScriptEntity;

public class NpcEvent extends Event {
    public final ScriptEntity<EntityNPCInterface> npc;

    public NpcEvent(EntityNPCInterface npc) {
        this.npc = new ScriptEntity<EntityNPCInterface>(npc);
    }

    /** An NPC opens (or, when closing, closes) a dialog for a player. */
    public static class DialogEvent extends NpcEvent {
        public final ScriptEntity<EntityPlayerMP> player;
        public final int dialogId;
        private final boolean closing;

        public DialogEvent(EntityNPCInterface npc, EntityPlayerMP player, int dialogId, boolean closing) {
            super(npc);
            this.player = new ScriptEntity<EntityPlayerMP>(player);
            this.dialogId = dialogId;
            this.closing = closing;
        }

        public boolean isClosing() {
            return closing;
        }
    }
}
