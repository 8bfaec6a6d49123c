/*
 * Resolves fill kit names to compiled kits, loading and compiling each name on its first request
 * and caching the result, failures included. Later lookups of the same name never reach the loader
 * or the log again. contents builds the per-tile content function that ChunkTiles reads, handing
 * tiles inside a zone to ZoneFiller together with this cache. missing reports which of the
 * requested names ended up empty.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.kit.KitException;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Zone;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Fill kits by name, loaded and compiled once each and cached.
 *
 * <p>A fill kit that isn't installed or can't be loaded is logged once, and the zones that name it
 * are built empty.
 *
 * <p>Thread-safe: the cache is the whole state, and it is a concurrent map.
 */
public final class FillKits {
    /** Looks up a kit by name; empty when it isn't installed. */
    public interface Loader {
        Optional<Kit> load(String name) throws KitException;
    }

    /** No zone fills anything. */
    public static final FillKits NONE = new FillKits(name -> Optional.empty(), null, "");

    private final Loader loader;
    private final Logger logger;
    private final String where;
    /**
     * An empty Optional records a name that failed, so a failing kit is loaded and logged only
     * once.
     */
    private final Map<String, Optional<CompiledKit>> kits = new ConcurrentHashMap<>();

    /**
     * @param logger where load failures are warned, or null for none
     * @param where the prefix of each logged message
     */
    public FillKits(Loader loader, Logger logger, String where) {
        this.loader = loader;
        this.logger = logger;
        this.where = where;
    }

    /** The compiled fill kit, or null when it isn't installed or can't be loaded. */
    public CompiledKit get(String name) {
        // computeIfAbsent runs load at most once per name. A load that throws an unchecked
        // exception stores nothing, so that name is tried again on the next request.
        return kits.computeIfAbsent(name, this::load).orElse(null);
    }

    /**
     * Contents that fill the tiles of zones through {@link ZoneFiller}, at the variant the kit
     * chooses for {@code seed}; tiles outside any zone keep their content.
     */
    public ChunkTiles.Contents contents(CompiledKit kit, long seed) {
        // The same seed both picks the variant and seeds the zone fills.
        return contents(kit, seed, kit.kit().variants().choose(seed));
    }

    /** Like {@link #contents(CompiledKit, long)}, at an explicit variant. */
    public ChunkTiles.Contents contents(CompiledKit kit, long seed, int appearance) {
        return (t, ox, oy, oz) -> {
            Zone zone = kit.zone(t);
            // Tiles outside any zone get the kit's own content at the chosen variant.
            if (zone == null) return kit.content(t, appearance);
            // each tile's fill is seeded from the seed and the tile's origin
            return ZoneFiller.fill(kit.tile(t), kit.content(t, appearance), zone, this, Seeds.mix(seed, ox, oy, oz));
        };
    }

    /** The names of fill kits that couldn't be loaded, sorted. */
    public List<String> missing() {
        // Only names already requested through get appear, because the cache is filled lazily.
        return kits.entrySet().stream().filter(e -> e.getValue().isEmpty()).map(Map.Entry::getKey).sorted().toList();
    }

    private Optional<CompiledKit> load(String name) {
        try {
            var kit = loader.load(name);
            // The kit is compiled once here, and the cache keeps the compiled form.
            if (kit.isPresent()) return Optional.of(new CompiledKit(kit.get()));
            log(where + ": fill kit '" + name + "' isn't installed; the zones that name it are built empty.");
            return Optional.empty();
        } catch (KitException e) {
            log(where + ": can't use fill kit '" + name + "': " + e.getMessage()
                + "; the zones that name it are built empty.");
            return Optional.empty();
        }
    }

    private void log(String message) {
        if (logger != null) logger.warning(message);
    }
}
