/*
 * Keeps glowing BlockDisplay frames around templates in step with which players are viewing them.
 * Three maps share the state: outlines holds each frame's bars by Key, viewers the players seeing
 * each frame, and seen the frames each player has now. update compares a player's wanted keys with
 * seen, releasing dropped frames and spawning or reusing the others, and release removes a frame's
 * entities once its last viewer leaves. All per-player showing and hiding goes through Visibility,
 * which Visibility.of binds to a plugin's players.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The display half of the view: white glowing frames around templates, made of
 * {@link BlockDisplay} entities.
 *
 * Each frame is hidden by default and shown only to the players viewing it. One
 * frame per template is shared by all its viewers, and it is removed when the
 * last of them stops viewing it. The entities are not persistent.
 */
final class GuideOutlines implements GuideView.Outliner {

    /** The frame bar's width. */
    static final float THICKNESS = 0.06f;

    /** White, since the frames glow in the dark either way. */
    private static final String BAR = "minecraft:white_concrete";

    /** One outline: the template it shows, by position and size. */
    record Key(UUID world, Vec3i origin, int side) {}

    /**
     * What the outlines need from the server for showing and hiding entities.
     */
    interface Visibility {

        /** A fresh entity shows to no one until shown to a player. */
        void hideByDefault(Entity entity);

        /** Shows an entity to just this player. */
        void show(Player player, Entity entity);

        /**
         * Hides an entity from just this player again.
         */
        void hide(Player player, Entity entity);

        /** The visibility of a live server. */
        static Visibility of(Plugin plugin) {
            return new Visibility() {
                @Override
                public void hideByDefault(Entity entity) {
                    entity.setVisibleByDefault(false);
                }

                @Override
                public void show(Player player, Entity entity) {
                    player.showEntity(plugin, entity);
                }

                @Override
                public void hide(Player player, Entity entity) {
                    player.hideEntity(plugin, entity);
                }
            };
        }
    }

    private final Visibility visibility;
    /**
     * Bars of each standing frame; a key is here only while it has at least one viewer.
     */
    private final Map<Key, List<BlockDisplay>> outlines = new HashMap<>();
    private final Map<Key, Set<UUID>> viewers = new HashMap<>();
    /**
     * Each player's current keys, the reverse of viewers; a player with none has no entry.
     */
    private final Map<UUID, Set<Key>> seen = new HashMap<>();

    GuideOutlines(Visibility visibility) {
        this.visibility = visibility;
    }

    /**
     * Brings one player's outlines in line with the templates now around them:
     * those no longer there are released, new ones are spawned if needed and
     * shown to the player.
     */
    @Override
    public void update(Player player, World world, Set<TemplateGrid.Found> templates) {
        // Keys are world UID, origin and side, so a template found again matches the frame already
        // standing for it.
        Set<Key> want = new HashSet<>();
        for (TemplateGrid.Found t : templates) {
            want.add(new Key(world.getUID(), t.origin(), t.side()));
        }
        // had is read before seen is replaced at the end, so the comparison is against this
        // player's previous update.
        Set<Key> had = seen.getOrDefault(player.getUniqueId(), Set.of());
        for (Key k : had) {
            if (!want.contains(k)) {
                // Releases come before spawning, so a frame whose last viewer left is removed
                // before new frames are made.
                release(player, k);
            }
        }
        for (Key k : want) {
            if (had.contains(k)) {
                continue;
            }
            List<BlockDisplay> bars =
                    outlines.computeIfAbsent(k, key -> spawn(world, key, visibility));
            viewers.computeIfAbsent(k, key -> new HashSet<>()).add(player.getUniqueId());
            for (BlockDisplay bar : bars) {
                visibility.show(player, bar);
            }
        }
        // An empty set drops the player's entry, so seen never holds an empty set.
        if (want.isEmpty()) {
            seen.remove(player.getUniqueId());
        } else {
            seen.put(player.getUniqueId(), want);
        }
    }

    /**
     * One template's outline entities, or none if it has no outline standing.
     */
    List<BlockDisplay> outline(World world, TemplateGrid.Found template) {
        return outlines.getOrDefault(
                new Key(world.getUID(), template.origin(), template.side()), List.of());
    }

    /** How many outlines stand right now. */
    int count() {
        return outlines.size();
    }

    /**
     * Removes every outline's entities and forgets all viewers.
     */
    void removeAll() {
        // Bars are removed without being hidden first, and all three maps are emptied together so
        // no key is left pointing at removed bars.
        for (List<BlockDisplay> bars : outlines.values()) {
            for (BlockDisplay bar : bars) {
                bar.remove();
            }
        }
        outlines.clear();
        viewers.clear();
        seen.clear();
    }

    /** One player leaving one outline's audience; the outline goes if no one is left. */
    private void release(Player player, Key key) {
        // Hiding happens before the viewer bookkeeping, so the player stops seeing the bars even
        // when the key has no viewer set.
        List<BlockDisplay> bars = outlines.get(key);
        if (bars != null) {
            for (BlockDisplay bar : bars) {
                visibility.hide(player, bar);
            }
        }
        Set<UUID> who = viewers.get(key);
        if (who == null) {
            return;
        }
        who.remove(player.getUniqueId());
        if (who.isEmpty()) {
            viewers.remove(key);
            List<BlockDisplay> gone = outlines.remove(key);
            if (gone != null) {
                for (BlockDisplay bar : gone) {
                    bar.remove();
                }
            }
        }
    }

    /**
     * The frame's twelve edges: four bars along each axis, one through each
     * pair of the other two axes' ends.
     */
    private static List<BlockDisplay> spawn(World world, Key key, Visibility visibility) {
        // The frame is inset two blocks from the template's edges.
        final int border = Template.BORDER;
        // For side 8 the frame is 4 blocks across, starting 2 blocks in from the origin on every
        // axis.
        float s = key.side() - 2 * border;
        float t = THICKNESS;
        float h = t / 2;
        Location at = new Location(world,
                key.origin().x() + border, key.origin().y() + border, key.origin().z() + border);
        BlockData block = Bukkit.createBlockData(BAR);
        List<BlockDisplay> bars = new ArrayList<>(12);
        // a and b pick one of the two ends on each of the other two axes, giving four bars per
        // axis and twelve in all, which matches the list's capacity.
        for (float a : new float[]{0, s}) {
            for (float b : new float[]{0, s}) {
                // A bar spans zero to s along one axis and t across the other two,
                // centred on the frame's edge.
                bars.add(bar(world, at, block, new Vector3f(0, a - h, b - h), new Vector3f(s, t, t), visibility));
                // Subtracting half the thickness centres each bar on its edge: the y bar at a = 0,
                // b = s spans x from -0.03 to 0.03 and z from s - 0.03 to s + 0.03.
                bars.add(bar(world, at, block, new Vector3f(a - h, 0, b - h), new Vector3f(t, s, t), visibility));
                bars.add(bar(world, at, block, new Vector3f(a - h, b - h, 0), new Vector3f(t, t, s), visibility));
            }
        }
        return bars;
    }

    private static BlockDisplay bar(World world, Location at, BlockData block,
                                    Vector3f offset, Vector3f size, Visibility visibility) {
        // The consumer runs before the entity is added to the world, so it is hidden by default
        // and non-persistent from the moment it appears.
        return world.spawn(at, BlockDisplay.class, e -> {
            e.setBlock(block);
            e.setTransformation(new Transformation(
                    offset, new Quaternionf(), size, new Quaternionf()));
            e.setGlowing(true);
            // Full block and sky light, so the bars look the same whatever the light around them.
            e.setBrightness(new Display.Brightness(15, 15));
            // Shown only to the players viewing this outline.
            visibility.hideByDefault(e);
            e.setPersistent(false);
        });
    }

}
