// Stand-in for Custom NPC+ (a Minecraft 1.7.10 mod), for building and testing VN Mod only; not part of the mod.
package noppes.npcs.scripted.entity;

import net.minecraft.entity.Entity;

/** The scripting view of an entity. */
public class ScriptEntity<T extends Entity> {
    private final T entity;

    public ScriptEntity(T entity) {
        this.entity = entity;
    }

    public T getMCEntity() {
        return entity;
    }
}
