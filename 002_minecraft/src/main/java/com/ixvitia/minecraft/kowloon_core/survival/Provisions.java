/*
 * Walks a kit's tiles cell by cell to record which block states stand in which template, which
 * item ids containers store and where, and which containers carry loot marks. It follows each
 * tile's fill into the kit that the resolver returns. Everything found inside a fill is credited
 * to the template name of the outermost tile that names it. The query methods then combine stored
 * items with loot tables looked up in Game, and survival passes the block states and found items
 * to Survival.of.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.LootMark;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.Tag;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * What a build's templates hold, collected from its tiles and the kits filling them: the block
 * states standing in each template, the items stored in containers, the loot-marked containers,
 * and the fills that could not be found.
 */
public record Provisions(
        Map<String, Set<String>> blocks,
        Map<String, Set<String>> items,
        List<Marked> marks,
        Set<String> missingFills) {

    /** A loot-marked container and the template it is in. */
    public record Marked(String template, String container, LootMark mark) {}

    /**
     * Air states are skipped when listing the blocks that stand.
     */
    private static final Set<String> AIR =
            Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    /** What a block is called aloud: "minecraft:oak_planks[axis=x]" names "oak planks". */
    private static String kind(String state) {
        // Only the minecraft namespace is stripped: "mod:big_chest" becomes "mod:big chest".
        String id = BlockStates.blockId(state);
        return (id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id)
                .replace('_', ' ');
    }

    /** Collect what every tile of the kit holds, following fills into other kits. */
    public static Provisions of(Kit kit, Function<String, Optional<Kit>> fills) {
        Map<String, Set<String>> blocks = new LinkedHashMap<>();
        Map<String, Set<String>> items = new LinkedHashMap<>();
        List<Marked> marks = new ArrayList<>();
        Set<String> missing = new TreeSet<>();
        Set<String> seenMarks = new LinkedHashSet<>();
        Set<String> read = new LinkedHashSet<>();
        for (Tile tile : kit.tiles()) {
            // A tile name already read is skipped, so only the first tile with a repeated name is
            // gathered.
            if (read.add(tile.name())) {
                // The chain starts with the kit's own name, so a fill that leads back to this kit
                // stops there.
                gather(tile, tile.name(), fills, new LinkedHashSet<>(Set.of(kit.name())),
                        blocks, items, marks, missing, seenMarks);
            }
        }
        return new Provisions(blocks, items, List.copyOf(marks), missing);
    }

    private static void gather(
            Tile tile, String template, Function<String, Optional<Kit>> fills,
            Set<String> within,
            Map<String, Set<String>> blocks,
            Map<String, Set<String>> items,
            List<Marked> marks,
            Set<String> missing,
            Set<String> seenMarks) {
        BlockVolume content = tile.content();
        for (int y = 0; y < content.height(); y++) {
            for (int z = 0; z < content.length(); z++) {
                for (int x = 0; x < content.width(); x++) {
                    String state = content.get(x, y, z);
                    // Air and marker states are kept out of the blocks map; every other state is
                    // recorded once per template.
                    if (!AIR.contains(BlockStates.blockId(state)) && !ChunkTiles.isMarker(state)) {
                        // Each state maps to a sorted set of the template names it stands in.
                        blocks.computeIfAbsent(state, key -> new TreeSet<>()).add(template);
                    }
                }
            }
        }
        for (Map.Entry<Vec3i, CompoundTag> entity : content.blockEntities().entrySet()) {
            String state = content.get(entity.getKey());
            // Marker block entities are skipped entirely: neither their items nor their loot marks
            // count.
            if (ChunkTiles.isMarker(state)) {
                continue;
            }
            CompoundTag data = entity.getValue();
            // The description reads "the chest in 'tower'"; templateOf later pulls 'tower' back
            // out from between the quotes.
            String where = "the " + kind(state) + " in '" + template + "'";
            // Only a list-typed Items tag is read, and only entries that are compounds with a
            // string id are recorded.
            if (data.get("Items") instanceof Tag.ListTag) {
                for (Tag each : data.getList("Items")) {
                    if (each instanceof CompoundTag item) {
                        item.findString("id")
                                .ifPresent(id -> items.computeIfAbsent(id, found -> new LinkedHashSet<>())
                                        .add(where));
                    }
                }
            }
            LootMark.of(data).ifPresent(mark -> {
                // The key joins template, mark name and table key with newlines, so the same mark
                // reached again in the same template, for example through two fills, is recorded
                // once.
                if (seenMarks.add(template + "\n" + mark.name() + "\n" + mark.tableKey())) {
                    marks.add(new Marked(template, kind(state), mark));
                }
            });
        }
        String fill = tile.fill();
        // Stops on no fill, or on a fill already in the chain: for kit A filling B which fills A,
        // the second A is not entered.
        if (fill == null || within.contains(fill)) {
            return;
        }
        Optional<Kit> filled = fills.apply(fill);
        if (filled.isEmpty()) {
            // An unresolved fill is recorded in the sorted missing set, and the walk goes on
            // elsewhere.
            missing.add(fill);
            return;
        }
        // Each branch gets its own copy of the chain, so sibling tiles may fill from the same kit
        // without blocking each other.
        Set<String> deeper = new LinkedHashSet<>(within);
        deeper.add(fill);
        Set<String> read = new LinkedHashSet<>();
        for (Tile inner : filled.get().tiles()) {
            if (read.add(inner.name())) {
                // The outer template is passed down, so inner tiles' contents count toward it.
                gather(inner, template, fills, deeper, blocks, items, marks, missing, seenMarks);
            }
        }
    }

    /** Every part of the build where this block stands, by the id before any blockstate. */
    public Set<String> holding(String block) {
        Set<String> templates = new TreeSet<>();
        blocks.forEach((state, in) -> {
            // Bare ids are compared, so asking for "minecraft:chest" matches every stored chest
            // state.
            if (BlockStates.blockId(state).equals(BlockStates.blockId(block))) {
                templates.addAll(in);
            }
        });
        return templates;
    }

    /** The part named between quotes in a place's description, or null. */
    public static String templateOf(String source) {
        int from = source.indexOf('\'');
        int to = source.lastIndexOf('\'');
        // "the chest in 'tower'" gives "tower"; with no quote, or only one, the result is null.
        return from >= 0 && to > from ? source.substring(from + 1, to) : null;
    }

    /** Every part of the build where a container holds this item, or whose loot gives it. */
    public Set<String> templatesGiving(String item, Game game) {
        Set<String> templates = new TreeSet<>();
        for (String where : items.getOrDefault(item, Set.of())) {
            if (templateOf(where) != null) {
                templates.add(templateOf(where));
            }
        }
        for (Marked marked : marks) {
            // A table that game.loot does not know yields null and is skipped.
            Set<String> gives = game.loot(marked.mark().tableKey());
            if (gives != null && gives.contains(item)) {
                templates.add(marked.template());
            }
        }
        return templates;
    }

    /** Where a loot table's items are found, said the way they would be read aloud. */
    public static String source(Marked marked) {
        return "the loot table " + marked.mark().tableKey()
                + ", in the " + marked.container()
                + " in '" + marked.template() + "'";
    }

    /** What the build holds, item by item: stored items first, then loot found in place. */
    public Map<String, String> found(Game game) {
        Map<String, String> found = new LinkedHashMap<>();
        // Each item takes the first place it was recorded in, following the set's insertion order.
        items.forEach((item, where) -> found.put(item, where.iterator().next()));
        for (Marked marked : marks) {
            Set<String> gives = game.loot(marked.mark().tableKey());
            if (gives != null) {
                // Items are sorted so the result is deterministic; putIfAbsent keeps stored items
                // and earlier marks ahead of later ones.
                for (String item : new TreeSet<>(gives)) {
                    found.putIfAbsent(item, source(marked));
                }
            }
        }
        return found;
    }

    /** Loot marks whose table the game's data does not know. */
    public List<Marked> notKnown(Game game) {
        // Uses the same null test that found and templatesGiving use to skip a table.
        return marks.stream()
                .filter(marked -> game.loot(marked.mark().tableKey()) == null)
                .toList();
    }

    /** The survival outlook of this build, with its blocks breakable. */
    public Survival survival(Game game, Collection<String> biomes) {
        return survival(game, biomes, true);
    }

    /** The survival outlook of this build, with or without breaking its blocks. */
    public Survival survival(Game game, Collection<String> biomes, boolean breakable) {
        return Survival.of(game, blocks.keySet(), found(game), biomes, breakable);
    }

    /** Whether the build's blocks can be broken: in every game mode but adventure. */
    public static boolean breakable(Kit kit) {
        // Only the exact string "adventure" makes blocks unbreakable; any other mode, including
        // null, counts as breakable.
        return !"adventure".equals(kit.world().gameMode());
    }
}
