/* Stand-in for the Paper server API: persistent values by key, kept in memory with their holder. */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * The type is not checked here; the value is stored as given, where Paper converts it through
     * the type.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value of another type gives null here; Paper throws IllegalArgumentException instead.
        return type.complexType().isInstance(value) ? type.complexType().cast(value) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C value = get(key, type);
        return value == null ? fallback : value;
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return values.keySet(); }
    public boolean isEmpty() { return values.isEmpty(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        values.forEach((k, v) -> copy.values.put(k, v instanceof int[] a ? a.clone() : v));
        return copy;
    }
}
