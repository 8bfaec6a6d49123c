/*
 * Builds and reads the row of stations in the maker world that shows a kit's biomes. rebuild
 * clears the old stations, lays a floor, and puts the default station on plot 1, the named biomes
 * on the plots after it, and the add station last. Every station gets two wall signs tagged with
 * its name in persistent data. station and stationOf read that tag back to map a click to a
 * station, and clear uses it too: it walks plots from 1 and stops at the first one without a
 * tagged sign.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.persistence.PersistentDataType;

/**
 * The maker's biome gallery: a row of stations, {@code default} first, then the named biomes
 * in order of their first stop, and last a station to add one.
 *
 * <p>A named biome's station is painted as its game biome and shows grass, oak leaves and a
 * cauldron of water in it. Its left sign names it, its stops and its share of the world; the
 * right one its game biome and how many templates weigh it.
 */
final class BiomePanel {

    /** The name of the station a sign belongs to. */
    static final NamespacedKey STATION = NamespacedKey.fromString("kowloonmaker:biome_station");

    /** The station name of the plot that adds a biome. */
    static final String ADD = "+";

    /**
     * The gallery's row among the maker panels; plot 0 of it is the label.
     */
    static final MakerPanels.Row ROW = MakerPanels.Row.BIOMES;

    /** The block shown at the default station. */
    static final Material DEFAULT_SHOWN = Material.LODESTONE;

    /** Marks the selected station. */
    static final Material SELECTED = Material.LANTERN;

    private static final int HEIGHT = 3;
    /** Characters that fit on one line of a sign. */
    private static final int LINE = 15;

    private BiomePanel() { }

    /** Whether the gallery's label sign is there. */
    static boolean built(World world) {
        // Plot 0's sign is the gallery's label, so finding a label there means the row has been
        // built.
        Vec3i label = new MakerPanels.Plot(ROW, 0).sign();
        return MakerPanels.labelOf(world.getBlockAt(label.x(), label.y(), label.z())).isPresent();
    }

    /** Builds the gallery as the kit words it, and says how many named biomes stand on it. */
    static int rebuild(
            World world, KitBiomes biomes, String selected, List<Template> templates,
            Function<String, Biome> find) {
        // May be null if the server lacks plains; game then returns null and setBiome leaves that
        // plot's biome alone.
        Biome plains = find.apply("minecraft:plains");
        // Old stations are cleared and painted back as the kit's first game biome, or plains
        // where the server lacks it.
        Biome own = game(find, biomes.all().getFirst().biome(), plains);
        clear(world, own);

        List<KitBiomes.Biome> named = inLineOrder(biomes);
        // One plot each for the label, the default station, every named biome and the add station:
        // two named biomes make five plots, 0 to 4.
        MakerPanels.floor(world, ROW, named.size() + 3);

        // The default station comes first.
        MakerPanels.Plot first = new MakerPanels.Plot(ROW, 1);
        MakerPanels.base(world, first);
        at(world, first.x(), 2).setType(DEFAULT_SHOWN, false);
        boolean defaultSelected = selected.equals("default");
        // Default's lantern goes at y 2 in the second column; a named station puts it at y 3,
        // because its cauldron fills y 2 there.
        if (defaultSelected) at(world, first.x() + 1, 2).setType(SELECTED, false);
        signs(world, first, "default",
                List.of("Default", "weights", "", defaultSelected ? "Selected" : ""),
                biomes.any() ? List.of("Used where a", "template has", "none of its own", "")
                        : List.of("The world is", "plains", "throughout", ""));

        for (int i = 0; i < named.size(); i++) {
            KitBiomes.Biome biome = named.get(i);
            MakerPanels.Plot plot = new MakerPanels.Plot(ROW, i + 2);
            MakerPanels.base(world, plot);
            setBiome(world, plot, game(find, biome.biome(), plains));
            sample(world, plot);
            boolean isSelected = selected.equals(biome.name());
            if (isSelected) at(world, plot.x() + 1, 3).setType(SELECTED, false);

            // A template counts when its settings give this biome a weight or leave it out of the
            // biome.
            long weighted = templates.stream()
                    .filter(template -> Tile.settings(template).biomeWeights()
                            .containsKey(biome.name())
                            || Tile.settings(template).leftOutOf().contains(biome.name()))
                    .count();
            // gameLines always returns four lines, so the first three hold the id and the fourth
            // becomes the template count.
            List<String> game = new ArrayList<>(gameLines(biome.biome()).subList(0, 3));
            game.add(weighted + (weighted == 1 ? " template" : " templates"));
            signs(world, plot, biome.name(),
                    List.of(biome.name(), bandsLine(biomes, biome.name()),
                            percent(biome, biomes) + " of world", isSelected ? "Selected" : ""),
                    game);
        }

        // The add station comes last.
        MakerPanels.Plot adding = new MakerPanels.Plot(ROW, named.size() + 2);
        MakerPanels.base(world, adding);
        signs(world, adding, ADD, List.of("", "Add a biome", "", ""),
                List.of("Right-click", "to name one", "", ""));
        return named.size();
    }

    /**
     * The named biomes in order of their first stop. A biome with no stops sorts as 2.0.
     */
    static List<KitBiomes.Biome> inLineOrder(KitBiomes biomes) {
        List<KitBiomes.Biome> ordered = new ArrayList<>(biomes.named());
        // List.sort is stable, so biomes with the same first stop keep the kit's order.
        ordered.sort(Comparator.comparingDouble(biome ->
                biome.at().isEmpty() ? 2.0 : biome.at().getFirst()));
        return ordered;
    }

    /** Where the biome lies on the line, in one line a sign can hold. */
    static String bandsLine(KitBiomes biomes, String name) {
        String bands = MakerCommands.bandsSay(biomes, name);
        // LINE is 15: a 17-character text with two ", " separators drops to 15 characters without
        // the spaces and fits.
        if (bands.length() <= LINE) return bands;
        // Without the spaces, or else only the number of bands.
        String close = bands.replace(", ", ",");
        if (close.length() <= LINE) return close;
        // The band count is taken from the spaced text's separators.
        return bands.split(", ").length + " bands";
    }

    /** The biome's share of the world, in percent. */
    static String percent(KitBiomes.Biome biome, KitBiomes biomes) {
        // Math.round yields a long: a share of 0.375 gives 37.5, which rounds to 38, shown as
        // "38%".
        return Math.round(biomes.share(biome.name()) * 100.0) + "%";
    }

    /**
     * A game biome id in four sign lines: when it's too long for one, the namespace goes on a
     * line of its own and the rest is split over the lines after it.
     */
    static List<String> gameLines(String id) {
        List<String> lines = new ArrayList<>();
        // "minecraft:dark_forest" is 21 characters, so it becomes "minecraft:", "dark_forest", "",
        // "". Past three 15-character chunks the name is cut off. An id without a colon gets an
        // empty first line and the whole id after it.
        if (id.length() <= LINE) {
            lines.add(id);
        } else {
            int colon = id.indexOf(':');
            lines.add(id.substring(0, colon + 1));
            String name = id.substring(colon + 1);
            for (int from = 0; from < name.length() && lines.size() < 4; from += LINE) {
                lines.add(name.substring(from, Math.min(name.length(), from + LINE)));
            }
        }
        while (lines.size() < 4) lines.add("");
        return lines;
    }

    /** The station a clicked block of the gallery belongs to, up to y 4. */
    static Optional<String> stationOf(Block block) {
        // Only the gallery's own plots count; the label plot is never a station.
        Optional<MakerPanels.Plot> plot = MakerPanels.plotOf(block)
                .filter(p -> p.row() == ROW && !p.isLabel());
        // Blocks above y 4, the top of a station, don't belong to it.
        if (plot.isEmpty() || block.getY() > 4) return Optional.empty();
        return station(block.getWorld(), plot.get());
    }

    /** What a gallery plot's sign names, if the plot has one. */
    static Optional<String> station(World world, MakerPanels.Plot plot) {
        Vec3i sign = plot.sign();
        if (world.getBlockAt(sign.x(), sign.y(), sign.z()).getState() instanceof Sign state) {
            // A sign without the station tag gives null, so it reads as empty.
            return Optional.ofNullable(state.getPersistentDataContainer()
                    .get(STATION, PersistentDataType.STRING));
        }
        return Optional.empty();
    }

    private static void clear(World world, Biome own) {
        // Stations sit on consecutive plots, so clearing stops at the first plot without a tagged
        // sign.
        for (int index = 1; ; index++) {
            MakerPanels.Plot plot = new MakerPanels.Plot(ROW, index);
            if (station(world, plot).isEmpty()) return;
            // Clears both columns and both depths from y 1 to 4, leaving the base at y 0.
            for (int x = plot.x(); x < plot.x() + 2; x++) {
                for (int y = 1; y <= 4; y++) {
                    world.getBlockAt(x, y, ROW.z()).setType(Material.AIR, false);
                    world.getBlockAt(x, y, ROW.z() + 1).setType(Material.AIR, false);
                }
            }
            // Repainted so a plot that no longer holds a station doesn't keep its old biome color.
            setBiome(world, plot, own);
        }
    }

    /**
     * Paints `biome` through the station's plot, from y 0 to 4.
     */
    private static void setBiome(World world, MakerPanels.Plot plot, Biome biome) {
        if (biome == null) return;
        // Loads the chunk that holds the plot's first column before any biome is set there.
        world.getChunkAt(plot.x() >> 4, ROW.z() >> 4).load();
        for (int x = plot.x(); x < plot.x() + 2; x++) {
            for (int z = ROW.z(); z <= ROW.z() + 1; z++) {
                // Runs from y 0, so the base under the station takes the biome too.
                for (int y = 0; y <= 4; y++) {
                    world.setBiome(x, y, z, biome);
                }
            }
        }
    }

    /** Grass, oak leaves and a cauldron of water, which show the biome's colors. */
    private static void sample(World world, MakerPanels.Plot plot) {
        at(world, plot.x(), 2).setType(Material.GRASS_BLOCK, false);
        Leaves leaves = (Leaves) Material.OAK_LEAVES.createBlockData();
        // Persistent leaves don't decay, though no log is near them.
        leaves.setPersistent(true);
        at(world, plot.x(), 3).setBlockData(leaves, false);
        Levelled water = (Levelled) Material.WATER_CAULDRON.createBlockData();
        // A full cauldron shows the most water and so the biome's water color.
        water.setLevel(water.getMaximumLevel());
        at(world, plot.x() + 1, 2).setBlockData(water, false);
    }

    private static void signs(
            World world, MakerPanels.Plot plot, String station, List<String> left, List<String> right) {
        Vec3i sign = plot.sign();
        // Both signs carry the station name, so a click on either one finds the station.
        TileMap.wallSign(world.getBlockAt(sign.x(), sign.y(), sign.z()), left,
                data -> data.set(STATION, PersistentDataType.STRING, station));
        TileMap.wallSign(world.getBlockAt(sign.x() + 1, sign.y(), sign.z()), right,
                data -> data.set(STATION, PersistentDataType.STRING, station));
    }

    /**
     * Gives the server's biome for the id, or otherwise when the server lacks it.
     */
    private static Biome game(
            Function<String, Biome> find, String id,
            Biome otherwise) {
        Biome found = find.apply(id);
        return found == null ? otherwise : found;
    }

    private static Block at(World world, int x, int y) {
        return world.getBlockAt(x, y, ROW.z());
    }
}
