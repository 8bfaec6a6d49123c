/* Stand-in for the Paper server API: a world's game rule with its value type. */
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class, true);
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick", Boolean.class, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed", Integer.class, 3);
    /**
     * Only these six rules exist here; Paper defines many more, so getByName gives null for the
     * rest.
     */
    static final java.util.List<GameRule<?>> ALL = java.util.List.of(DO_DAYLIGHT_CYCLE, DO_WEATHER_CYCLE,
            DO_MOB_SPAWNING, DO_FIRE_TICK, KEEP_INVENTORY, RANDOM_TICK_SPEED);

    private final String name;
    private final Class<T> type;
    final T initial;

    private GameRule(String name, Class<T> type, T initial) { this.name = name; this.type = type; this.initial = initial; }

    public String getName() { return name; }
    public Class<T> getType() { return type; }
    public static GameRule<?> getByName(String name) {
        return ALL.stream().filter(r -> r.name.equals(name)).findFirst().orElse(null);
    }
}
