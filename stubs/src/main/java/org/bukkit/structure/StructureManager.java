/* Stand-in for the Paper server API: makes and keeps structures by key. */
package org.bukkit.structure;

import org.bukkit.NamespacedKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StructureManager {
    private final Map<NamespacedKey, Structure> registered = new ConcurrentHashMap<>();

    public Structure createStructure() { return new Structure(); }
    public Structure registerStructure(NamespacedKey key, Structure structure) { return registered.put(key, structure); }
    public Structure getStructure(NamespacedKey key) { return registered.get(key); }
}
