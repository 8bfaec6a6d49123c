/* Stand-in for the Paper server API: the key of a registry. */
package io.papermc.paper.registry;

public record RegistryKey<T>(String name) {
    public static final RegistryKey<org.bukkit.block.Biome> BIOME = new RegistryKey<>("biome");
}
