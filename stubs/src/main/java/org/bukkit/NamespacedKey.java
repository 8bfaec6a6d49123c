/* Stand-in for the Paper server API: a namespaced id such as minecraft:stone. */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

public final class NamespacedKey {
    /**
     * Unlike Paper, a namespace here may contain '/', which Paper only allows in the key.
     */
    private static final Pattern PART = Pattern.compile("[a-z0-9._/-]+");
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!PART.matcher(namespace).matches() || !PART.matcher(key).matches())
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(org.bukkit.plugin.Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** Parses {@code ns:key} or {@code key} (minecraft); null when it isn't a key. */
    public static NamespacedKey fromString(String text) {
        // Paper throws IllegalArgumentException for null or empty text rather than returning null.
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : text.substring(0, colon), key = text.substring(colon + 1);
        if (ns.isEmpty()) ns = "minecraft";
        return PART.matcher(ns).matches() && PART.matcher(key).matches() ? new NamespacedKey(ns, key) : null;
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return asString().hashCode(); }
}
