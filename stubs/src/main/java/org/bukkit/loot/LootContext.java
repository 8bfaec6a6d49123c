/* Stand-in for the Paper server API: where loot is rolled. */
package org.bukkit.loot;

import org.bukkit.Location;

public record LootContext(Location location) {
    public static final class Builder {
        private final Location location;
        public Builder(Location location) { this.location = location; }
        public LootContext build() { return new LootContext(location); }
    }
}
