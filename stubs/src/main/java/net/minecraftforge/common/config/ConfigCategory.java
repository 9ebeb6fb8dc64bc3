// Stand-in for Forge 14.23.5.2847 (BraleLor test host): a named group of config values.
package net.minecraftforge.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigCategory {
    private final Configuration owner;
    private final String name;
    final Map<String, Property> properties = new LinkedHashMap<String, Property>();

    ConfigCategory(Configuration owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public String getName() { return name; }

    public boolean containsKey(String key) { return properties.containsKey(key); }

    public Property get(String key) { return properties.get(key); }

    /** Drops the key; the configuration then has changed. */
    public Property remove(Object key) {
        Property removed = properties.remove(key);
        if (removed != null) owner.changed = true;
        return removed;
    }
}
