/* Stand-in for the Paper server API: a registry of keyed things. */
package org.bukkit;

public interface Registry<T> {
    T get(NamespacedKey key);
}
