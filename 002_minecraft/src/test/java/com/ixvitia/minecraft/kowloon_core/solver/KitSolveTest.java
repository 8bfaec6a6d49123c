/*
 * A small kit through the library's jobs: stored and loaded back, solved into a grid, checked for
 * sides nothing meets, its Lua scripts compiled with their errors placed on their lines, and a
 * template's command block turned with it.
 */
package com.ixvitia.minecraft.kowloon_core.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.script.KitScripts;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a one-tile kit through saving, loading, GridSolver and KitCheck, where sides must match for
 * the grid to close. It also checks that a rotated Template turns a command block's caret
 * coordinates, and that KitScripts keeps a script that compiles and reports one that does not.
 */
class KitSolveTest {

    /**
     * Each tile is a 4x4x4 volume with stone at (1, 1, 1) and uniform stone connectors on every
     * face but east, which takes the block given.
     */
    private static Tile tile(String name, String east) {
        var faces = new EnumMap<Direction, Connector>(Direction.class);
        for (var face : Direction.values()) faces.put(face, Connector.uniform("minecraft:stone"));
        faces.put(Direction.EAST, Connector.uniform(east));
        var content = new BlockVolume(4, 4, 4);
        content.set(1, 1, 1, "minecraft:stone");
        return new Tile(content, faces, name, 1.0);
    }

    @Test
    void aStoredKitSolvesIntoAGrid(@TempDir Path root) {
        // The store lives in the temporary directory and uses data version 4440.
        var store = new KitStore(root, 4440, Logger.getAnonymousLogger());
        store.save(Kit.of("blocks", List.of(tile("block", "minecraft:stone"))));
        var kit = store.loadKit("blocks");
        assertEquals(1, kit.size());
        assertEquals("minecraft:stone", kit.tiles().getFirst().content().get(1, 1, 1));
        // The grid is 3 by 2 by 3, so 18 cells are chosen; the seeded Random makes the run
        // repeatable.
        var result = new GridSolver(new CompiledKit(kit), new Random(1), 3, 2, 3).solve();
        assertEquals(18, result.chosen().length);
        // The kit has only one tile, so every cell holds tile index 0.
        assertTrue(Arrays.stream(result.chosen()).allMatch(t -> t == 0), Arrays.toString(result.chosen()));
        assertTrue(result.voids().isEmpty());
        assertTrue(KitCheck.check(new CompiledKit(kit)).unmet().isEmpty(), "every side is met");
    }

    @Test
    void theCheckFindsASideNothingMeets() {
        // The east face is dirt while every other face is stone, so no tile's west face meets it.
        var report = KitCheck.check(new CompiledKit(Kit.of("odd", List.of(tile("odd", "minecraft:dirt")))));
        assertFalse(report.clean());
        assertFalse(report.unmet().isEmpty());
    }

    @Test
    void aCommandBlockTurnsWithItsTemplate() {
        var volume = new BlockVolume(8, 8, 8);
        volume.set(2, 2, 2, "minecraft:command_block");
        volume.setBlockEntity(new Vec3i(2, 2, 2), new CompoundTag().putString("Command", "tp @p ^1 ^ ^2"));
        // The state function hands each block state back as it is, so only positions and block
        // entity data turn.
        var turned = new Template(volume).rotated(1, (state, turns) -> state).volume();
        // Local coordinates stay local, turned as relative ones are.
        assertEquals("tp @p ^-2 ^ ^1", turned.blockEntities().values().iterator().next().getString("Command"));
    }

    @Test
    void scriptsCompileAndPlaceTheirErrors() {
        // The broken script opens a function with no name and never closes it, so it cannot
        // compile.
        var scripts = KitScripts.compile(Map.of("door", "function enter(player) end", "broken", "function (\n"));
        assertTrue(scripts.has("door"));
        assertFalse(scripts.has("broken"));
        // Only the broken script reports a problem, under its own name, with a line number of 1 or
        // more.
        assertEquals(1, scripts.problems().size());
        assertEquals("broken", scripts.problems().getFirst().script());
        assertTrue(scripts.problems().getFirst().line() >= 1);
    }
}
