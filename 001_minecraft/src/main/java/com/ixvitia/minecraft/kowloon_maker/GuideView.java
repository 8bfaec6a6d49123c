/*
 * Keeps each player's client view of a maker world's guide cells in step with their guides-hidden
 * flag, one chunk column at a time. Chunk load, chunk unload, flag changes and world edits all
 * lead to refresh, which compares the cells sent earlier with the cells wanted now and sends only
 * the difference. Two maps keyed by player id, the barrier cells per chunk and the templates per
 * chunk, are shared by every method. A chunk is tracked only after a refresh has run for it, so
 * refresh(World, …), watched, sentFor and chunks see only chunks that chunkLoaded or setHidden
 * have already painted.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBlocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps each player's client-side view of a maker grid's guide blocks in step, chunk by chunk: for a player with guides
 * hidden the guide cells are sent as barriers, otherwise the real blocks are restored and the templates found in the
 * player's chunks are outlined.
 */
final class GuideView {

    /**
     * The player data flag set while the player's guides are hidden.
     */
    static final NamespacedKey KEY = NamespacedKey.fromString("kowloonmaker:guides_hidden");

    /**
     * How block changes reach one player's client.
     */
    interface Sender {

        /**
         * Sends the given block states to the player.
         *
         * @param player the player whose view is being painted
         * @param states the cells and the raw block states to paint them with
         */
        void send(Player player, Map<Vec3i, String> states);

        /** The production sender, through Bukkit's {@code sendBlockChanges}. */
        Sender PAPER = (player, states) -> {
            // Each change starts from the world's own block state at that cell and only its block
            // data is replaced. A Bukkit BlockState is a snapshot, so the world itself is not
            // altered; the changes go to this one client only.
            World world = player.getWorld();
            List<BlockState> changes = new ArrayList<>(states.size());
            for (Map.Entry<Vec3i, String> e : states.entrySet()) {
                var p = e.getKey();
                BlockState state = world.getBlockAt(p.x(), p.y(), p.z()).getState();
                state.setBlockData(Bukkit.createBlockData(e.getValue()));
                changes.add(state);
            }
            // An empty map sends no packet.
            if (!changes.isEmpty()) player.sendBlockChanges(changes);
        };
    }

    /** A chunk by its column coordinates. */
    record ChunkPos(int x, int z) {}

    /**
     * Shows a player the outlines of the templates around them.
     */
    interface Outliner {

        /**
         * Sets the player's outline to these templates.
         *
         * @param player    the player
         * @param world     the world they are in
         * @param templates those found in the player's chunks, or none if their guides are hidden
         */
        void update(Player player, World world, Set<TemplateGrid.Found> templates);

        /** The outliner that draws nothing. */
        Outliner NONE = (player, world, templates) -> {
        };
    }

    private final Sender sender;
    /**
     * Asked on every call rather than cached, so a world that gains or loses its grid is seen at
     * once.
     */
    private final Function<World, Optional<MakerGrid>> grids;
    private final Outliner outliner;
    /** The guide cells sent to each player as barriers, by chunk. */
    private final Map<UUID, Map<ChunkPos, Set<Vec3i>>> sent = new HashMap<>();
    /** The templates found in each player's chunks, for the outline. */
    private final Map<UUID, Map<ChunkPos, List<TemplateGrid.Found>>> templates = new HashMap<>();

    /**
     * With this constructor no outline is ever drawn.
     */
    GuideView(Sender sender, Function<World, Optional<MakerGrid>> grids) {
        this(sender, grids, Outliner.NONE);
    }

    GuideView(Sender sender, Function<World, Optional<MakerGrid>> grids, Outliner outliner) {
        this.sender = sender;
        this.grids = grids;
        this.outliner = outliner;
    }

    /** Whether the world has a maker grid. */
    boolean makerWorld(World world) {
        return grids.apply(world).isPresent();
    }

    /** The grid of a world, if any. */
    Optional<MakerGrid> grid(World world) {
        return grids.apply(world);
    }

    /** Whether the player has turned their guide blocks off, by the flag in their data. */
    static boolean hidden(Player player) {
        Byte b = player.getPersistentDataContainer().get(KEY, PersistentDataType.BYTE);
        // A missing flag or a zero byte reads as shown; any other byte reads as hidden.
        return b != null && b != 0;
    }

    /**
     * Marks a player hidden or shown, and repaints the given chunks for them.
     *
     * @param player the player
     * @param hide   whether they now turn the guides off
     * @param loaded the chunks to repaint
     */
    void setHidden(Player player, boolean hide, Collection<ChunkPos> loaded) {
        // Hiding stores 1. Showing removes the key rather than storing 0, and hidden reads both
        // the same way.
        if (hide) player.getPersistentDataContainer().set(KEY, PersistentDataType.BYTE, (byte) 1);
        else player.getPersistentDataContainer().remove(KEY);
        // Each chunk goes through chunkLoaded, so worlds without a grid are skipped. Because
        // refresh compares against what was sent, turning guides back on restores the real block
        // at every cell that was a barrier.
        for (ChunkPos c : loaded) chunkLoaded(player, c);
    }

    /**
     * A chunk was loaded for a player: repaints it if the player is in a maker world.
     *
     * @param player the player
     * @param chunk  the column that arrived
     */
    void chunkLoaded(Player player, ChunkPos chunk) {
        if (!makerWorld(player.getWorld())) return;
        refresh(player, chunk);
    }

    /**
     * A chunk was unloaded for a player: forgets what was sent there and its templates, and redraws the outline.
     *
     * @param player the player
     * @param chunk  the column
     */
    void chunkUnloaded(Player player, ChunkPos chunk) {
        Map<ChunkPos, Set<Vec3i>> mine = sent.get(player.getUniqueId());
        // A player with nothing sent has no entry; returning here leaves their templates and
        // outline untouched.
        if (mine == null) return;
        mine.remove(chunk);
        // getOrDefault with a throwaway map lets the remove run even when the player has no
        // template entry.
        templates.getOrDefault(player.getUniqueId(), new HashMap<>()).remove(chunk);
        outline(player);
    }

    /**
     * A player left: drops everything kept for them and clears their outline.
     *
     * @param player the player
     */
    void forget(Player player) {
        sent.remove(player.getUniqueId());
        templates.remove(player.getUniqueId());
        // With both entries gone, outline passes an empty set, which clears whatever the outliner
        // drew.
        outline(player);
    }

    /**
     * Repaints one chunk for one player, records what was sent, and redraws their outline.
     *
     * @param player the player
     * @param chunk  the column to bring up to date
     */
    void refresh(Player player, ChunkPos chunk) {
        World world = player.getWorld();
        Optional<MakerGrid> grid = grids.apply(world);
        if (grid.isEmpty()) return;
        GuideBlocks.Guides guides = GuideBlocks.inChunk(world, grid.get(), chunk.x(), chunk.z());
        // While guides are shown the wanted set is empty, so every cell in before goes back to its
        // real block. For example, with before {A,B} and hidden guides {B,C}, A is sent its real
        // state and B and C are sent barriers.
        Set<Vec3i> now = hidden(player) ? guides.blocks() : Set.of();
        Map<ChunkPos, Set<Vec3i>> mine = sent.computeIfAbsent(player.getUniqueId(), u -> new HashMap<>());
        Set<Vec3i> before = mine.getOrDefault(chunk, Set.of());
        // Insertion order sends the restored cells first and the barriers after. A cell in now is
        // never also restored.
        Map<Vec3i, String> states = new LinkedHashMap<>();
        for (Vec3i p : before)
            if (!now.contains(p)) states.put(p, real(world, p)); // revealed: the block standing there
        for (Vec3i p : now) states.put(p, HIDDEN); // hidden: shown as a barrier
        // Stored even when empty, so the chunk counts as tracked for sentFor, chunks and the
        // world-wide refresh.
        mine.put(chunk, now);
        // Templates are kept whether or not the player hides guides; outline decides whether to
        // show them.
        templates.computeIfAbsent(player.getUniqueId(), u -> new HashMap<>()).put(chunk, guides.templates());
        if (!states.isEmpty()) sender.send(player, states);
        outline(player);
    }

    /**
     * Redraws the player's outline from the templates of their chunks, or clears it while their guides are hidden.
     *
     * @param player the player
     */
    private void outline(Player player) {
        // The set keeps first-seen order and holds a template that is equal across two chunks
        // once.
        Set<TemplateGrid.Found> all = new LinkedHashSet<>();
        if (!hidden(player))
            for (var ts : templates.getOrDefault(player.getUniqueId(), Map.of()).values()) all.addAll(ts);
        outliner.update(player, player.getWorld(), all);
    }

    /**
     * Repaints, for every tracked player in the world, the chunks around a changed box, widened by the largest
     * template side.
     *
     * @param world the world that changed
     * @param min   the changed cells' bounding box, low corner
     * @param max   the changed cells' bounding box, high corner
     */
    void refresh(World world, Vec3i min, Vec3i max) {
        // The box is widened by the largest template side, so a template that starts in a
        // neighbouring chunk and overlaps the change is found again.
        int reach = TemplateGrid.MAX_SIDE;
        // floorDiv by 16 turns a block coordinate into its chunk column and rounds toward negative
        // infinity: x −5 gives chunk −1 (plain division would give 0), and x 40 gives chunk 2.
        int cx0 = Math.floorDiv(min.x() - reach, 16), cx1 = Math.floorDiv(max.x() + reach, 16);
        int cz0 = Math.floorDiv(min.z() - reach, 16), cz1 = Math.floorDiv(max.z() + reach, 16);
        // Both loops run over copies because refresh writes into these same maps while the loop is
        // running.
        for (UUID id : new ArrayList<>(sent.keySet())) {
            Player player = Bukkit.getPlayer(id);
            // Players who are offline or in another world are skipped, and their entries stay.
            if (player == null || !player.getWorld().equals(world)) continue;
            // Only chunks already tracked are repainted. Other chunks get painted when they load.
            for (ChunkPos c : new ArrayList<>(sent.get(id).keySet()))
                if (c.x() >= cx0 && c.x() <= cx1 && c.z() >= cz0 && c.z() <= cz1)
                    refresh(player, c);
        }
    }

    /**
     * Whether any tracked online player is in this world.
     *
     * @param world the world
     * @return whether some tracked player is here
     */
    boolean watched(World world) {
        for (UUID id : sent.keySet()) {
            Player player = Bukkit.getPlayer(id);
            // Entries of offline players do not count.
            if (player != null && player.getWorld().equals(world)) return true;
        }
        return false;
    }

    /**
     * Whether the chunk has been painted for the player.
     *
     * @param player the player
     * @param chunk  the column
     * @return whether the chunk is tracked for the player
     */
    boolean sentFor(Player player, ChunkPos chunk) {
        Map<ChunkPos, Set<Vec3i>> mine = sent.get(player.getUniqueId());
        return mine != null && mine.containsKey(chunk);
    }

    /**
     * The chunks currently tracked for a player.
     *
     * @param player the player
     * @return the columns, in no particular order
     */
    Set<ChunkPos> chunks(Player player) {
        // A copy, so callers can loop over it while chunkUnloaded changes the map.
        return Set.copyOf(sent.getOrDefault(player.getUniqueId(), Map.of()).keySet());
    }

    /**
     * The block state the real world holds at a cell.
     *
     * @param world the world
     * @param p     the cell
     * @return the real block state in raw string form
     */
    private static String real(World world, Vec3i p) {
        // Used when a barrier is lifted, to send back whatever block the world really holds there.
        return PaperBlocks.stateOf(world.getBlockAt(p.x(), p.y(), p.z()).getBlockData());
    }

    /**
     * What players with hidden guides are sent where the guides stand.
     */
    static final String HIDDEN = "minecraft:barrier";
}
