/* Stand-in for the Paper server API: a world kept in memory. Chunks are made when first touched: filled with
 * air, then handed to the world's ChunkGenerator (noise, surface, bedrock, caves, then its
 * populators over the chunk as a LimitedRegion). Biomes come from the world's BiomeProvider unless
 * set. Block entities (signs, containers, command and structure blocks) and entities are kept here
 * too. */
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.persistence.PersistentDataContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class World implements WorldInfo {
    private final String name;
    private final long seed;
    private final UUID uid;
    private final ChunkGenerator generator;
    private final BiomeProvider biomeProvider;
    private final File folder;
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, standin.TileData> tiles = new ConcurrentHashMap<>();
    private final List<Entity> entities = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Object> rules = new HashMap<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private long time;
    private boolean storm, thundering;

    public World(String name, long seed, ChunkGenerator generator, BiomeProvider biomeProvider, File folder) {
        this.name = name;
        this.seed = seed;
        // The id comes from the name alone, so a world of the same name always gets the same id;
        // Paper keeps a random id stored in the world folder.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.generator = generator;
        this.biomeProvider = biomeProvider != null ? biomeProvider
                : generator != null ? generator.getDefaultBiomeProvider(this) : null;
        this.folder = folder;
        GameRule.ALL.forEach(r -> rules.put(r.getName(), r.initial));
    }

    @Override public String getName() { return name; }
    @Override public long getSeed() { return seed; }
    @Override public UUID getUID() { return uid; }
    /**
     * Fixed for every world here, whatever its generator or dimension; in Paper the range follows
     * the world's dimension type, such as 0 to 256 in the Nether.
     */
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    public File getWorldFolder() { return folder; }
    public ChunkGenerator getGenerator() { return generator; }
    public BiomeProvider getBiomeProvider() { return biomeProvider; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public Location getSpawnLocation() {
        // The first call scans column 0,0 from the top, generating that chunk;
        // ChunkGenerator.getFixedSpawnLocation is never asked here, unlike Paper.
        if (spawn == null) {
            int y = getMaxHeight() - 1;
            while (y > getMinHeight() && getBlockData(0, y, 0).getMaterial().isAir()) y--;
            spawn = new Location(this, 0.5, y + 1, 0.5);
        }
        return spawn.clone();
    }

    public boolean setSpawnLocation(int x, int y, int z) { spawn = new Location(this, x + 0.5, y, z + 0.5); return true; }

    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    public boolean isChunkGenerated(int cx, int cz) { return chunks.containsKey(key(cx, cz)); }

    public Chunk getChunkAt(int cx, int cz) {
        Chunk chunk = chunks.get(key(cx, cz));
        if (chunk != null) return chunk;
        synchronized (this) {
            chunk = chunks.get(key(cx, cz));
            if (chunk == null) {
                chunk = new Chunk(this, cx, cz);
                chunks.put(key(cx, cz), chunk);
                chunk.generate();
            }
        }
        return chunk;
    }

    /**
     * Chunks are never unloaded here, so every chunk ever touched is listed.
     */
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location at) { return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()); }

    public BlockData getBlockData(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR.createBlockData();
        return getChunkAt(x >> 4, z >> 4).get(x & 15, y, z & 15);
    }

    /** Sets a block; a block entity that the new block can't hold is dropped. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        getChunkAt(x >> 4, z >> 4).set(x & 15, y, z & 15, data);
        long at = pos(x, y, z);
        standin.TileData tile = tiles.get(at);
        if (tile != null && !tile.kind.equals(standin.TileData.kindOf(data.getMaterial()))) tiles.remove(at);
    }

    public Biome getBiome(int x, int y, int z) { return getChunkAt(x >> 4, z >> 4).biome(x & 15, y, z & 15); }

    public void setBiome(int x, int y, int z, Biome biome) { getChunkAt(x >> 4, z >> 4).setBiome(x & 15, y, z & 15, biome); }

    static long pos(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    /** The block entity at a position, made for the block there when {@code make} and it has none. */
    public standin.TileData tileAt(int x, int y, int z, boolean make) {
        long at = pos(x, y, z);
        standin.TileData tile = tiles.get(at);
        if (tile == null && make) {
            String kind = standin.TileData.kindOf(getBlockData(x, y, z).getMaterial());
            if (kind != null) tiles.put(at, tile = new standin.TileData(kind));
        }
        return tile;
    }

    public void setTile(int x, int y, int z, standin.TileData tile) {
        if (tile == null) tiles.remove(pos(x, y, z)); else tiles.put(pos(x, y, z), tile);
    }

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> before) {
        try {
            T entity = type.getDeclaredConstructor(Location.class).newInstance(at.clone());
            if (before != null) before.accept(entity);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't spawn " + type.getSimpleName(), e);
        }
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Drops an item: the stand-in keeps no item entities, so it is only told. */
    public void dropItem(Location at, org.bukkit.inventory.ItemStack item) {
        System.out.println("[" + name + "] dropped " + item + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    @SuppressWarnings("unchecked")
    public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule.getName(), value); return true; }
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.get(rule.getName()); }
    public String getGameRuleValue(String rule) { Object v = rules.get(rule); return v == null ? null : v.toString(); }
    public String[] getGameRules() { return rules.keySet().toArray(new String[0]); }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public Difficulty getDifficulty() { return difficulty; }
    /**
     * The time is kept as given and neither advances nor wraps at 24000, while Paper's getTime
     * counts the time of day.
     */
    public void setTime(long time) { this.time = time; }
    public long getTime() { return time; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public boolean hasStorm() { return storm; }

    Random random(int cx, int cz) { return new Random(seed ^ key(cx, cz) * 0x5DEECE66DL); }

    @Override public String toString() { return "World{" + name + "}"; }
}
