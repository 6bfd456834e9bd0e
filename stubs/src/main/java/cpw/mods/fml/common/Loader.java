// Stand-in for Forge Mod Loader (Minecraft 1.7.10), for building and testing VN Mod only; not part of the mod.
package cpw.mods.fml.common;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Loader {
    private static final Loader INSTANCE = new Loader();
    /** The stand-in Custom NPC+ in stubs/ is always on the class path. */
    private static final Set<String> MODS = new HashSet<String>();
    private File configDir = new File("config");

    static {
        MODS.add("customnpcs");
    }

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(String modid) {
        return MODS.contains(modid);
    }

    /** Called by the host when it loads a mod. */
    public static void addMod(String modid) {
        MODS.add(modid);
    }

    public File getConfigDir() {
        return configDir;
    }

    /** Called by the host: the game folder's config/. */
    public void setConfigDir(File dir) {
        configDir = dir;
    }
}
