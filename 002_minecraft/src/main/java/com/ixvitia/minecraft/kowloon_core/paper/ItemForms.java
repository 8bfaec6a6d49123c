/*
 * Converts between a server item and the compound of its components by round-tripping through the
 * server's own byte form of an item. `components` parses the item's serialized bytes with the NBT
 * reader and takes the nested "components" compound. `item` builds a saved-item compound and hands
 * its written bytes to the server to rebuild. Both methods return null instead of throwing, so
 * callers can fall back to a plain item.
 */
package com.ixvitia.minecraft.kowloon_core.paper;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.NbtIO;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * <b>Paper</b> only: moving an item between its stored component compound
 * and a whole server item.
 */
public interface ItemForms {

    /**
     * An item's components as a compound, or {@code null} when it has none
     * (or they can't be read here).
     *
     * @param item the whole item
     * @return its components, or null
     */
    CompoundTag components(ItemStack item);

    /**
     * An item of {@code id} {@code count} carrying {@code components}, or
     * {@code null} when this server can't read it.
     *
     * @param id         the item id key
     * @param count      how many
     * @param components its components
     * @return the item, or null
     */
    ItemStack item(String id, int count, CompoundTag components);

    /**
     * Forms backed by the running server's item serialization.
     */
    ItemForms SERVER = new ItemForms() {
        @Override
        public CompoundTag components(final ItemStack item) {
            try {
                // The server's byte form of the item is parsed back into its root compound, which
                // holds the item's id, count and components.
                final CompoundTag saved = NbtIO.read(item.serializeAsBytes()).tag();
                // An empty components compound is reported as null, the same as none, so callers
                // store no "components" entry for a plain item.
                return saved.get("components") instanceof final CompoundTag components
                        && components.size() > 0 ? components : null;
            } catch (final IOException | RuntimeException | LinkageError ignored) {
                return null;
            }
        }

        @Override
        public ItemStack item(final String id, final int count, final CompoundTag components) {
            try {
                // The compound has the same shape as the one `components` reads from, with id,
                // count and components at its root.
                final CompoundTag saved = new CompoundTag()
                        .putString("id", id)
                        .putInt("count", count)
                        .put("components", components)
                        .putInt("DataVersion", Bukkit.getUnsafe().getDataVersion());
                final ItemStack item = ItemStack.deserializeBytes(NbtIO.write("", saved, true));
                // An air result counts as unreadable too, so the caller takes the same fallback as
                // for a failed read.
                return item == null || item.getType().isAir() ? null : item;
            } catch (final IOException | RuntimeException | LinkageError ignored) {
                return null;
            }
        }
    };
}
