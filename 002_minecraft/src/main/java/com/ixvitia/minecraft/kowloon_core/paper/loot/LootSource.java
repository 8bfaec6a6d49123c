package com.ixvitia.minecraft.kowloon_core.paper.loot;

/**
 * A source of loot for containers marked with a loot name.
 */
public interface LootSource {
    /**
     * Whether this source has loot of that name.
     */
    boolean has(String name);

    /**
     * Whether the loot of that name is global.
     */
    boolean shared(String name);

    /**
     * Gives the loot of that name for the container to the player; false when
     * this source has no loot of that name.
     */
    boolean loot(String name, org.bukkit.block.Block container, org.bukkit.entity.Player player);
}
