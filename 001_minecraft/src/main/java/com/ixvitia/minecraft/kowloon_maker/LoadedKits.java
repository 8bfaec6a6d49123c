/*
 * Reports, for each world generator, which version of a named kit it generates from. It asks each
 * generator through public no-argument kitName and kitVersion methods called by reflection. A
 * generator that lacks the methods, fails, names another kit or gives a non-String version is left
 * out.
 */
package com.ixvitia.minecraft.kowloon_maker;

import java.util.Map;
import java.util.TreeMap;

/**
 * Which version of a kit each world's generator holds, read by reflection.
 */
final class LoadedKits {

    private LoadedKits() {
    }

    /**
     * The version each world of this kit generates from.
     *
     * @param generators the generator of each world, by the world's name;
     *                   a null one is skipped
     */
    static Map<String, String> holding(Map<String, ?> generators, String kit) {
        // A TreeMap keeps the result ordered by world name.
        Map<String, String> holding = new TreeMap<>();
        generators.forEach((world, generator) -> {
            if (generator == null) return;
            try {
                var name = generator.getClass().getMethod("kitName").invoke(generator);
                var version = generator.getClass().getMethod("kitVersion").invoke(generator);
                // Only a matching kit name with a String version is recorded; a null name never
                // matches.
                if (kit.equals(name) && version instanceof String found) holding.put(world, found);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A generator that can't answer holds no kit.
            }
        });
        return holding;
    }
}
