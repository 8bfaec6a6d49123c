/*
 * Converts a live block entity to a block-entity compound and back, for signs, inventory-holding
 * tiles, skulls, command blocks and structure blocks. `read` captures a state's contents, and
 * `apply` writes a compound into a state. Loot marks and address-sign text are kept in the tile's
 * persistent data under "kowloon:" keys. The two `mark` overloads read and write those keys, and
 * `apply` stores a mark before offering the container to a loot giver. Address signs are adopted
 * once, keeping their original eight lines, and later refilled from those lines with values.
 * Container items pass through the replaceable `forms`, falling back to the plain item.
 */
package com.ixvitia.minecraft.kowloon_core.paper;

import com.ixvitia.minecraft.kowloon_core.model.AddressText;
import com.ixvitia.minecraft.kowloon_core.model.LootMark;
import com.ixvitia.minecraft.kowloon_core.model.SignText;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import io.papermc.paper.block.TileStateInventoryHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.sign.Side;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * <b>Paper</b> only: reading a live block entity's contents to a
 * block-entity {@link CompoundTag}, and writing one back — signs,
 * containers (with their loot marks), command blocks and structure blocks.
 */
public final class PaperBlockEntities {

    /**
     * A sign's stored address text, its eight lines joined by newlines.
     */
    public static final NamespacedKey ADDRESS_TEXT = NamespacedKey.fromString("kowloon:address_text");
    /**
     * A container's loot mark name.
     */
    public static final NamespacedKey LOOT = NamespacedKey.fromString("kowloon:loot");
    /**
     * A container's loot table.
     */
    public static final NamespacedKey LOOT_TABLE = NamespacedKey.fromString("kowloon:loot_table");
    public static final NamespacedKey LOOT_GIVEN_BY = NamespacedKey.fromString("kowloon:loot_given_by");

    /**
     * A container's loot mark, read from its persistent data.
     *
     * @param container the container's tile
     * @return its mark, or empty when it has none
     */
    public static Optional<LootMark> mark(final org.bukkit.block.TileState container) {
        // The mark exists only when a loot name is stored; a stored table without a name gives no
        // mark.
        final String name = container.getPersistentDataContainer().get(LOOT, PersistentDataType.STRING);
        if (name == null) {
            return Optional.empty();
        }
        // The stored keys are rebuilt as a tag with "Loot" and "LootTable", so `LootMark.of`
        // parses them exactly as it parses a captured tag.
        final CompoundTag data = new CompoundTag().putString("Loot", name);
        final String table = container.getPersistentDataContainer().get(LOOT_TABLE, PersistentDataType.STRING);
        if (table != null) {
            data.putString("LootTable", table);
        }
        return LootMark.of(data);
    }

    /**
     * Writes, or clears, a container's mark.
     *
     * @param container the container's tile
     * @param mark      the mark to store, or null to clear it
     */
    public static void mark(final TileState container, final LootMark mark) {
        final PersistentDataContainer kept = container.getPersistentDataContainer();
        // Both keys are cleared first, so clearing a mark, or storing one without a table, leaves
        // no stale table behind.
        kept.remove(LOOT);
        kept.remove(LOOT_TABLE);
        if (mark == null) {
            return;
        }
        kept.set(LOOT, PersistentDataType.STRING, mark.name());
        if (mark.table() != null) {
            kept.set(LOOT_TABLE, PersistentDataType.STRING, mark.table());
        }
    }

    /**
     * The pass that last filled an address sign.
     */
    public static final NamespacedKey ADDRESS_PASS = NamespacedKey.fromString("kowloon:address_pass");

    private PaperBlockEntities() {
    }

    /**
     * A sign's stored address text as eight lines (front then back), or
     * {@code null} when it has none.
     *
     * @param sign the sign
     * @return its stored lines, or null
     */
    public static List<String> addressText(final Sign sign) {
        final String kept = sign.getPersistentDataContainer().get(ADDRESS_TEXT, PersistentDataType.STRING);
        if (kept == null) {
            return null;
        }
        // The -1 limit keeps trailing empty lines. For example, "A\n\n" splits into ["A", "", ""],
        // which is then padded with five empties to eight lines. Anything past eight lines is cut
        // off.
        final List<String> lines = new ArrayList<>(List.of(kept.split("\n", -1)));
        while (lines.size() < 8) {
            lines.add("");
        }
        return lines.subList(0, 8);
    }

    /**
     * Adopts a sign as an address sign when its lines hold a placeholder for
     * one of the keys, storing its current text and waxing it.
     *
     * @param sign the sign
     * @param keys the placeholder keys
     * @return {@code true} when it was adopted this call
     */
    public static boolean adoptAddressSign(final Sign sign, final java.util.Set<String> keys) {
        // A sign already holding stored text is left alone, so a second call can't overwrite its
        // placeholders with filled-in values.
        if (sign.getPersistentDataContainer().has(ADDRESS_TEXT)) {
            return false;
        }
        // Front lines come first and back lines follow, the same order `addressText` and
        // `fillAddressSign` use.
        final List<String> written = new ArrayList<>(lines(sign.getSide(Side.FRONT)));
        written.addAll(lines(sign.getSide(Side.BACK)));
        // One placeholder whose key is among `keys` is enough to adopt the sign; placeholders with
        // other keys don't count.
        if (written.stream().flatMap(line -> AddressText.placeholders(line).stream())
                .noneMatch(p -> keys.contains(p.key()))) {
            return false;
        }
        sign.getPersistentDataContainer().set(ADDRESS_TEXT, PersistentDataType.STRING,
                String.join("\n", written));
        // Waxing stops players from editing the sign's text in game.
        sign.setWaxed(true);
        return true;
    }

    /**
     * Shows the values in an address sign's lines and records the pass.
     *
     * @param sign   the sign
     * @param values the values known so far
     * @param pass   the pass filling it
     */
    public static void fillAddressSign(final Sign sign, final Map<String, String> values, final int pass) {
        // No keys are waiting, and the boolean result is dropped.
        fillAddressSign(sign, values, java.util.Set.of(), pass);
    }

    /**
     * As {@link #fillAddressSign(Sign, Map, int)}, with keys still waiting
     * for a value.
     *
     * @param sign    the sign
     * @param values  the values known so far
     * @param waiting the keys still waiting for a value
     * @param pass    the pass filling it
     * @return {@code true} when a line changed
     */
    public static boolean fillAddressSign(final Sign sign, final Map<String, String> values,
                                          final java.util.Set<String> waiting, final int pass) {
        // The shown lines are rendered from the stored original text, not from the sign's current
        // lines, so each pass starts again from the placeholders.
        final List<String> shown = AddressText.shown(addressText(sign), values, waiting);
        final List<String> now = new ArrayList<>(lines(sign.getSide(Side.FRONT)));
        now.addAll(lines(sign.getSide(Side.BACK)));
        // When nothing would change, the sign is left untouched and the pass isn't recorded.
        if (now.equals(shown)) {
            return false;
        }
        // The first four shown lines go to the front and the next four to the back, matching the
        // order the text was stored in.
        write(sign.getSide(Side.FRONT), shown.subList(0, 4));
        write(sign.getSide(Side.BACK), shown.subList(4, 8));
        sign.getPersistentDataContainer().set(ADDRESS_PASS, PersistentDataType.INTEGER, pass);
        return true;
    }

    /**
     * Lines are converted to plain text, so colors and other styling are dropped from the captured
     * text.
     */
    private static java.util.List<String> lines(final org.bukkit.block.sign.SignSide side) {
        final java.util.List<String> lines = new java.util.ArrayList<>(4);
        for (final net.kyori.adventure.text.Component line : side.lines()) {
            lines.add(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                    .serialize(line));
        }
        return lines;
    }

    /**
     * Exactly four lines are written; a list shorter than four throws.
     */
    private static void write(final org.bukkit.block.sign.SignSide side, final java.util.List<String> lines) {
        for (int i = 0; i < 4; i++) {
            side.line(i, net.kyori.adventure.text.Component.text(lines.get(i)));
        }
    }

    /**
     * Holds "world\nitem id" pairs already warned about. It is static, so each pair is warned
     * about once for as long as the class is loaded.
     */
    private static final java.util.Set<String> unreadable = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Package-visible and not final, so the warning sink can be replaced.
     */
    static java.util.function.Consumer<String> warn = message -> Bukkit.getLogger().warning(message);

    // A stored container item whose components this server can't read is
    // placed as the plain item, with one warning per item id per world.
    private static ItemStack built(final TileStateInventoryHolder holder, final CompoundTag item,
                                    final Material material) {
        // The component-less path and the fallback both use the stored count.
        final int count = item.getInt("count");
        // A missing or empty components compound skips the server's deserializer entirely.
        if (!(item.get("components") instanceof final CompoundTag components) || components.size() == 0) {
            return new ItemStack(material, count);
        }
        final ItemStack whole = forms.item(item.getString("id"), count, components);
        if (whole != null) {
            return whole;
        }
        final String world = holder.getWorld().getName();
        // `add` returns true only the first time a pair is seen, which limits the warning to one
        // per world and item id.
        if (unreadable.add(world + "\n" + item.getString("id"))) {
            warn.accept("World '" + world + "': a container's " + item.getString("id")
                    + " was stored with more than this server's game can read, such as by a newer"
                    + " version of it. It's placed as the plain item, here and wherever else in this"
                    + " world it's found.");
        }
        return new ItemStack(material, count);
    }

    // How items move to and from their component form.
    static ItemForms forms = ItemForms.SERVER;

    /**
     * Reads a block entity's contents as a block-entity tag: sign text,
     * container items with their loot mark, command block and structure
     * block settings. A skull gives an empty compound; any other block
     * gives {@code null}.
     *
     * @param state the block's captured state
     * @return the serialized contents, or {@code null}
     */
    public static CompoundTag read(final org.bukkit.block.BlockState state) {
        // The cases are tried in order, and the first type pattern that matches the state wins.
        return switch (state) {
            case org.bukkit.block.Sign sign -> SignText.sides(lines(sign.getSide(Side.FRONT)),
                    lines(sign.getSide(Side.BACK)));
            case TileStateInventoryHolder holder -> {
                // The snapshot inventory holds the contents as captured in this state, not the
                // block's live inventory.
                final org.bukkit.inventory.Inventory inventory = holder.getSnapshotInventory();
                final List<com.ixvitia.minecraft.kowloon_core.nbt.Tag> items = new ArrayList<>();
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    final ItemStack item = inventory.getItem(slot);
                    // Empty and air slots are skipped, so "Items" lists only filled slots. For
                    // example, a stack in slot 13 is stored with Slot 13.
                    if (item != null && !item.getType().isAir()) {
                        final CompoundTag stored = new CompoundTag()
                                .putByte("Slot", (byte) slot)
                                .putString("id", item.getType().getKey().toString())
                                .putInt("count", item.getAmount());
                        final CompoundTag components = forms.components(item);
                        if (components != null) {
                            stored.put("components", components);
                        }
                        items.add(stored);
                    }
                }
                final CompoundTag data = new CompoundTag()
                        .put("Items", com.ixvitia.minecraft.kowloon_core.nbt.Tag.ListTag.of((byte) 10, items));
                // The mark's fields are written into the same compound as the items.
                mark(holder).ifPresent(mark -> mark.into(data));
                yield data;
            }
            // Skulls carry no captured content.
            case org.bukkit.block.Skull ignored -> new CompoundTag();
            case org.bukkit.block.CommandBlock block -> new CompoundTag()
                    .putString("Command", block.getCommand())
                    .putString("CustomName",
                            net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
                                    .plainText().serialize(block.name()));
            case org.bukkit.block.Structure block -> {
                final org.bukkit.util.BlockVector pos = block.getRelativePosition();
                final org.bukkit.util.BlockVector size = block.getStructureSize();
                final CompoundTag data = new CompoundTag()
                        .putString("mode", block.getUsageMode().name())
                        .putByte("showboundingbox", (byte) (block.isBoundingBoxVisible() ? 1 : 0))
                        .putString("metadata", block.getMetadata() == null ? "" : block.getMetadata());
                // Position and size are written only when present, and `apply` sets them only when
                // their "posX" and "sizeX" keys exist.
                if (pos != null) {
                    data.putInt("posX", pos.getBlockX()).putInt("posY", pos.getBlockY())
                            .putInt("posZ", pos.getBlockZ());
                }
                if (size != null) {
                    data.putInt("sizeX", size.getBlockX()).putInt("sizeY", size.getBlockY())
                            .putInt("sizeZ", size.getBlockZ());
                }
                yield data;
            }
            default -> null;
        };
    }

    /**
     * A seed for a container's loot, mixed from the world seed and the
     * container's position.
     *
     * @param worldSeed the world's seed
     * @param x         the position's x
     * @param y         the position's y
     * @param z         the position's z
     * @return the seed to roll with
     */
    public static long lootSeed(final long worldSeed, final int x, final int y, final int z) {
        // Each coordinate is widened to long, multiplied by its own constant and xored into the
        // world seed. The same seed and position always give the same result, so a container's
        // roll repeats for a given world.
        long mixed = worldSeed ^ (x * -7046029254386353131L) ^ (y * -4417276706812531889L)
                ^ (z * 1609587929392839161L);
        // Two rounds of shifting the high bits down, xoring and multiplying, followed by a final
        // shift-xor, spread every input bit across the whole result.
        mixed = (mixed ^ (mixed >>> 30)) * -4658895280553007687L;
        mixed = (mixed ^ (mixed >>> 27)) * -7723592293110705685L;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * Writes a captured tag back into a block entity, with no loot giver.
     *
     * @param state the target block's captured state
     * @param data  the tag to write
     * @return {@code true} when the block's kind was handled
     */
    public static boolean apply(final org.bukkit.block.BlockState state, final CompoundTag data) {
        // Without a giver the seed is never used, so zero is passed.
        return apply(state, data, null, 0L);
    }

    /**
     * As {@link #apply(org.bukkit.block.BlockState, CompoundTag)}, but a
     * marked container's roll is first handed to the giver; when the giver
     * places it, the stored items aren't written.
     *
     * @param state the target block's captured state
     * @param data  the tag to write
     * @param loot  the loot giver, or null
     * @param seed  the loot seed, from {@link #lootSeed(long, int, int, int)}
     * @return {@code true} when the block's kind was handled
     */
    public static boolean apply(final org.bukkit.block.BlockState state, final CompoundTag data,
                                final LootGiver loot, final long seed) {
        switch (state) {
            case org.bukkit.block.Sign sign -> {
                write(sign.getSide(Side.FRONT), SignText.frontLines(data));
                write(sign.getSide(Side.BACK), SignText.backLines(data));
                // When the tag carries address text, the sign is stored and waxed as an address
                // sign, the same as `adoptAddressSign` does.
                final List<String> written = AddressText.written(data);
                if (written != null) {
                    sign.getPersistentDataContainer().set(ADDRESS_TEXT, PersistentDataType.STRING,
                            String.join("\n", written));
                    sign.setWaxed(true);
                }
                return true;
            }
            case TileStateInventoryHolder holder -> {
                final Optional<LootMark> mark = LootMark.of(data);
                // The mark is written, or cleared when the tag has none, before the giver runs, so
                // the container keeps its mark even when the giver places the loot.
                mark(holder, mark.orElse(null));
                // Only a marked container is offered to the giver, and a true answer skips the
                // stored items completely.
                if (loot != null && mark.isPresent()
                        && loot.give(holder, mark.get().tableKey(), seed)) {
                    return true;
                }
                // Items are written into the captured state's snapshot, and they reach the block
                // only when that state is updated.
                final org.bukkit.inventory.Inventory inventory = holder.getSnapshotInventory();
                if (data.contains("Items")) {
                    for (final com.ixvitia.minecraft.kowloon_core.nbt.Tag t : data.getList("Items")) {
                        // Every "Items" entry is treated as a compound.
                        final CompoundTag item = (CompoundTag) t;
                        final Material material = Material.matchMaterial(item.getString("id"));
                        final int slot = item.getInt("Slot");
                        // An unknown id, a material that isn't an item, or a slot outside the
                        // inventory is skipped silently.
                        if (material != null && material.isItem() && slot >= 0
                                && slot < inventory.getSize()) {
                            inventory.setItem(slot, built(holder, item, material));
                        }
                    }
                }
                return true;
            }
            case org.bukkit.block.CommandBlock block -> {
                if (data.contains("Command")) {
                    block.setCommand(data.getString("Command"));
                }
                // An empty or missing name leaves the block's current name as it is.
                if (data.contains("CustomName") && !data.getString("CustomName").isEmpty()) {
                    block.name(net.kyori.adventure.text.Component.text(data.getString("CustomName")));
                }
                return true;
            }
            case org.bukkit.block.Skull ignored -> {
                return true;
            }
            case org.bukkit.block.Structure block -> {
                if (data.contains("mode")) {
                    // The mode is stored as the enum constant's name by `read`, and `valueOf`
                    // throws for any name that isn't a `UsageMode` constant.
                    block.setUsageMode(org.bukkit.block.structure.UsageMode.valueOf(data.getString("mode")));
                }
                if (data.contains("showboundingbox")) {
                    block.setBoundingBoxVisible(data.getInt("showboundingbox") != 0);
                }
                if (data.contains("metadata")) {
                    block.setMetadata(data.getString("metadata"));
                }
                // The presence of "posX" alone decides whether to set all three coordinates; the
                // same holds for "sizeX" below.
                if (data.contains("posX")) {
                    block.setRelativePosition(new org.bukkit.util.BlockVector(
                            data.getInt("posX"), data.getInt("posY"), data.getInt("posZ")));
                }
                if (data.contains("sizeX")) {
                    block.setStructureSize(new org.bukkit.util.BlockVector(
                            data.getInt("sizeX"), data.getInt("sizeY"), data.getInt("sizeZ")));
                }
                return true;
            }
            default -> {
                // False tells the caller this kind of block wasn't written.
                return false;
            }
        }
    }

    /**
     * Gives a marked container its loot roll.
     */
    @FunctionalInterface
    public interface LootGiver {

        /**
         * Places one roll.
         *
         * @param container the container's tile
         * @param table     its loot table key
         * @param seed      its roll seed
         * @return {@code true} when the roll was given, so stored items aren't placed
         */
        boolean give(org.bukkit.block.TileState container, String table, long seed);
    }
}
