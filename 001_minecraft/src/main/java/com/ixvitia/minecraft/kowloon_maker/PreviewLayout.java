/*
 * Holds a preview as a flat grid of cells and answers the CellGrids.Cells queries from it. Each
 * cell stores an index into a list of distinct tile names and a quarter-turn count. Layouts built
 * from a solve also keep a Solved record: the kit's own tile numbers per cell, the sea layer, one
 * distance per column and optionally one biome per cell, which lastResort and biome consult. The
 * filled layout has no Solved, so it answers false or null there. All per-cell arrays share one
 * order: x fastest, then z, then layer.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.tools.CellGrids;
import com.ixvitia.minecraft.kowloon_core.world.PreviewTiles;

import java.util.ArrayList;
import java.util.List;

/**
 * A preview's layout: the tile name and turn at each cell, and the solve the preview was made of, when
 * there was one.
 */
final class PreviewLayout implements CellGrids.Cells {

    /** The marker of an empty cell. */
    static final int EMPTY = -1;

    /**
     * Cells per row in both x and z; the grid is across by across by layers.
     */
    private final int across;
    private final int layers;
    private final long built;
    private final List<String> names;
    /**
     * Per cell, an index into names, or EMPTY.
     */
    private final short[] template;
    /**
     * Per cell, the quarter-turns; an empty cell stays at 0.
     */
    private final byte[] turn;
    /**
     * In the record, tile holds kit tile numbers with EMPTY for none, distance holds one value per
     * x,z column, and biome (when present) holds one name per cell in the same order as tile.
     */
    private final Solved solved;

    /** The solve a preview was made of. */
    record Solved(CompiledKit kit, int[] tile, int seaLayer, double[] distance, String[] biome) {

        /** A solve without biomes. */
        Solved(CompiledKit kit, int[] tile, int seaLayer, double[] distance) {
            this(kit, tile, seaLayer, distance, null);
        }
    }

    @Override
    public String biome(int x, int layer, int z) {
        // For example, with across 4, the cell at x 1, layer 2, z 3 is at (2*4+3)*4+1 = 45.
        return solved != null && solved.biome() != null ? solved.biome()[(layer * across + z) * across + x] : null;
    }

    /** A tile's weight in the biome of a cell. */
    double weight(int tile, int x, int layer, int z) {
        return solved.kit().weightIn(tile, biome(x, layer, z));
    }

    /** A layout without a solve behind it. */
    private PreviewLayout(int across, int layers, long built, List<String> names, short[] template, byte[] turn) {
        this(across, layers, built, names, template, turn, null);
    }

    private PreviewLayout(int across, int layers, long built, List<String> names, short[] template, byte[] turn,
            Solved solved) {
        this.solved = solved;
        this.across = across;
        this.layers = layers;
        this.built = built;
        this.names = names;
        this.template = template;
        this.turn = turn;
    }

    /** The layout of a preview's tiles, with its solve kept. */
    static PreviewLayout of(PreviewTiles tiles, int[] turns, long built) {
        int across = tiles.across();
        int layers = tiles.layers();
        List<String> names = new ArrayList<>();
        short[] template = new short[across * across * layers];
        byte[] turn = new byte[template.length];
        int[] placed = new int[template.length];
        // Biomes are kept only when the tiles have a place and the kit defines any biomes.
        // Otherwise Solved.biome is null and biomed answers false.
        String[] biome = tiles.place() != null && tiles.kit().kit().biomes().any() ?
                new String[template.length] : null;
        double[] distance = new double[across * across];
        // Distance is sampled once per column, indexed z*across + x.
        for (int z = 0; z < across; z++) {
            for (int x = 0; x < across; x++) {
                distance[z * across + x] = tiles.distance(x, z);
            }
        }

        for (int y = 0; y < layers; y++) {
            for (int z = 0; z < across; z++) {
                for (int x = 0; x < across; x++) {
                    int tile = tiles.tile(x, y, z);
                    int at = (y * across + z) * across + x;
                    // Any negative tile number is stored as EMPTY in the solve's copy.
                    placed[at] = tile < 0 ? EMPTY : tile;
                    if (biome != null) {
                        biome[at] = tiles.biome(x, y, z);
                    }
                    if (tile < 0) {
                        template[at] = EMPTY;
                    } else {
                        String name = tiles.kit().tile(tile).name();
                        // names gets each distinct tile name once, in first-seen order, so two kit
                        // tiles sharing a name share one index.
                        int index = names.indexOf(name);
                        if (index < 0) {
                            index = names.size();
                            names.add(name);
                        }

                        template[at] = (short) index;
                        // turns is indexed by kit tile number; if the array is missing or the tile
                        // is beyond its end, the cell gets no turn.
                        turn[at] = (byte) (turns == null || tile >= turns.length ? 0 : turns[tile]);
                    }
                }
            }
        }
        return new PreviewLayout(across, layers, built, List.copyOf(names), template, turn,
                new Solved(tiles.kit(), placed, tiles.seaLayer(), distance, biome));
    }

    /** The layout of solved tiles, named by the kit's tile names. */
    static PreviewLayout laid(CompiledKit kit, int across, int layers, int[] tiles, int seaLayer) {
        List<String> names = new ArrayList<>();
        short[] template = new short[tiles.length];
        for (int at = 0; at < tiles.length; at++) {
            if (tiles[at] == EMPTY) {
                template[at] = EMPTY;
            } else {
                String name = kit.tile(tiles[at]).name();
                if (!names.contains(name)) {
                    names.add(name);
                }
                template[at] = (short) names.indexOf(name);
            }
        }
        // No turns are known here, so every cell is unturned, built is 0 and every distance is
        // zero.
        return new PreviewLayout(across, layers, 0L, List.copyOf(names), template, new byte[tiles.length],
                new Solved(kit, tiles.clone(), seaLayer, new double[across * across]));
    }

    /** A layout with one tile filling every cell. */
    static PreviewLayout filledWith(String name, int across, int layers, long built) {
        // Zeroed arrays give every cell index 0 (the one name) and no turn. With no solve, biome
        // is null and lastResort is false.
        return new PreviewLayout(across, layers, built, List.of(name), new short[across * across * layers],
                new byte[across * across * layers]);
    }

    /** Whether a cell holds a tile of weight 0 in its biome. */
    @Override
    public boolean lastResort(int x, int layer, int z) {
        if (solved == null) {
            return false;
        }
        int tile = tile(x, layer, z);
        // Only an exact zero weight counts, and an empty cell never does.
        return tile != EMPTY && weight(tile, x, layer, z) == 0;
    }

    /** Whether this layout has a biome for each cell. */
    @Override
    public boolean biomed() {
        return solved != null && solved.biome() != null;
    }

    /** The solve a layout stands on, when it was made of one. */
    Solved solved() {
        return solved;
    }

    /** A cell's tile from the solve: only answers where a layout stands on a solve. */
    int tile(int x, int layer, int z) {
        // Requires a solve, since the solve's array is read directly.
        return solved.tile()[(layer * across + z) * across + x];
    }

    @Override
    public int across() {
        return across;
    }

    @Override
    public int layers() {
        return layers;
    }

    long built() {
        return built;
    }

    @Override
    public List<String> names() {
        return names;
    }

    @Override
    public int template(int x, int layer, int z) {
        return template[(layer * across + z) * across + x];
    }

    @Override
    public String name(int x, int layer, int z) {
        int index = template(x, layer, z);
        // EMPTY maps to null rather than to a name.
        return index == EMPTY ? null : names.get(index);
    }

    /** The quarter-turns of the tile standing at a cell. */
    @Override
    public int turn(int x, int layer, int z) {
        return turn[(layer * across + z) * across + x];
    }
}
