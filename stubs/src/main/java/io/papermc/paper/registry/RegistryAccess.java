/* Stand-in for the Paper server API: the server's registries. */
package io.papermc.paper.registry;

import org.bukkit.Registry;
import org.bukkit.block.Biome;

public final class RegistryAccess {
    private static final RegistryAccess ACCESS = new RegistryAccess();

    public static RegistryAccess registryAccess() { return ACCESS; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(RegistryKey<T> key) {
        // Only biomes exist here; Paper's registry access serves many registries.
        if (key == RegistryKey.BIOME) return (Registry<T>) (Registry<Biome>) Biome::get;
        throw new IllegalArgumentException("No registry " + key.name());
    }
}
