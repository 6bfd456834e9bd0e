// Stand-in for Minecraft 1.7.10, for building and testing VN Mod only; not part of the mod.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public class RegistryNamespaced {
    private final Map<String, Object> objects = new HashMap<String, Object>();

    /** getObject: a name without a domain is taken as minecraft: */
    public Object func_82594_a(String name) {
        return objects.get(name.indexOf(':') < 0 ? "minecraft:" + name : name);
    }

    /** putObject */
    public void func_82595_a(String name, Object object) {
        objects.put(name, object);
    }
}
