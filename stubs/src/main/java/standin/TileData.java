/* Stand-in server: the block entity data a World keeps for a block (sign text, container items
 * and loot table, command, structure block settings, persistent data). BlockState snapshots take a
 * copy and write it back on update. */
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.structure.UsageMode;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BlockVector;

public final class TileData {
    public final String kind;
    public PersistentDataContainer data = new PersistentDataContainer();
    public Component[][] lines = {blank(), blank()};
    public boolean waxed;
    public ItemStack[] items;
    public String lootTable;
    public long lootSeed;
    public String command = "";
    public Component name;
    public String metadata = "";
    public UsageMode mode = UsageMode.DATA;
    public BlockVector relative = new BlockVector(0, 1, 0), size = new BlockVector(0, 0, 0);
    public boolean boundingBox = true;

    public TileData(String kind) {
        this.kind = kind;
        this.items = new ItemStack[kind.startsWith("container") ? Integer.parseInt(kind.substring(10)) : 0];
    }

    private static Component[] blank() {
        Component[] side = new Component[4];
        java.util.Arrays.fill(side, Component.empty());
        return side;
    }

    /** Which block entity a material holds: sign, container:<slots>, command, structure, skull, or null. */
    public static String kindOf(Material material) {
        String id = material.getKey().getKey();
        if (id.endsWith("_sign")) return "sign";
        if (id.equals("structure_block")) return "structure";
        if (id.endsWith("command_block")) return "command";
        if (id.endsWith("_skull") || id.endsWith("_head")) return "skull";
        if (id.endsWith("chest") || id.equals("barrel") || id.endsWith("shulker_box")) return "container:27";
        if (id.equals("dispenser") || id.equals("dropper") || id.equals("crafter")) return "container:9";
        if (id.equals("hopper")) return "container:5";
        if (id.endsWith("furnace") || id.equals("smoker")) return "container:3";
        if (id.equals("decorated_pot") || id.equals("brewing_stand")) return "container:1";
        // Blocks that hold a block entity in Minecraft but match none of the tests above, such as
        // banners, beacons, beds and lecterns, get null here, so this stub keeps no tile data for
        // them.
        return null;
    }

    public TileData copy() {
        TileData copy = new TileData(kind);
        copy.data = data.copy();
        copy.lines = new Component[][] {lines[0].clone(), lines[1].clone()};
        copy.waxed = waxed;
        for (int i = 0; i < items.length; i++) copy.items[i] = items[i] == null ? null : items[i].clone();
        copy.lootTable = lootTable;
        copy.lootSeed = lootSeed;
        copy.command = command;
        copy.name = name;
        copy.metadata = metadata;
        copy.mode = mode;
        copy.relative = relative.clone();
        copy.size = size.clone();
        copy.boundingBox = boundingBox;
        return copy;
    }
}
