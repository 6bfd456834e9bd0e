// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.scripted.event.player;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.player.EntityPlayerMP;
import noppes.npcs.scripted.entity.ScriptEntity;

public class DialogEvent extends Event {
    public final ScriptEntity<EntityPlayerMP> player;
    public final int dialogId;

    public DialogEvent(EntityPlayerMP player, int dialogId) {
        this.player = new ScriptEntity<EntityPlayerMP>(player);
        this.dialogId = dialogId;
    }

    public static class DialogOpen extends DialogEvent {
        public DialogOpen(EntityPlayerMP player, int dialogId) {
            super(player, dialogId);
        }
    }
}
