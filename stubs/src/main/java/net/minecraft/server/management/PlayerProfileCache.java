// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;

/** usercache: the profiles of players who joined. */
public class PlayerProfileCache {
    private final Map<String, GameProfile> byName = new HashMap<String, GameProfile>();

    /** getGameProfileForUsername */
    public GameProfile func_152655_a(String name) {
        return byName.get(name.toLowerCase());
    }

    /** addEntry */
    public void func_152649_a(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(), profile);
    }
}
