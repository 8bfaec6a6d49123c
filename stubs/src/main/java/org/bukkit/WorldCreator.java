/* Stand-in for the Paper server API: how a world is to be made; Server.createWorld makes it. */
package org.bukkit;

import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private long seed = new java.util.Random().nextLong();
    private ChunkGenerator generator;
    private String generatorId;
    private BiomeProvider biomeProvider;

    public WorldCreator(String name) { this.name = name; }

    public static WorldCreator name(String name) { return new WorldCreator(name); }
    public String name() { return name; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public long seed() { return seed; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    /** A generator given as {@code Plugin:id}, resolved by the server through that plugin. */
    public WorldCreator generator(String id) { this.generatorId = id; return this; }
    public ChunkGenerator generator() { return generator; }
    public String generatorId() { return generatorId; }
    public WorldCreator generateStructures(boolean generate) { return this; }
    public WorldCreator biomeProvider(BiomeProvider provider) { this.biomeProvider = provider; return this; }
    public BiomeProvider biomeProvider() { return biomeProvider; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
