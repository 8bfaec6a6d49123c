/* Stand-in server: block data parsed from a state string. One object holds the id and its
 * properties; a proxy shows it through the Paper interfaces its properties call for (facing:
 * Directional, level: Levelled, the face booleans: MultipleFacing, persistent: Leaves), with the
 * defaults a few block families have when a state names no properties. */
package standin;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.structure.StructureRotation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class BlockDataImpl implements InvocationHandler {
    private static final List<String> SIDES = List.of("north", "east", "south", "west");
    private static final List<String> FACES = List.of("north", "east", "south", "west", "up", "down");
    public static final BlockData AIR = parse("minecraft:air");

    private final Material material;
    private final TreeMap<String, String> properties;

    private BlockDataImpl(Material material, TreeMap<String, String> properties) {
        this.material = material;
        this.properties = properties;
    }

    /** Parses {@code [minecraft:]id[k=v,...]}; throws IllegalArgumentException when malformed. */
    public static BlockData parse(String state) {
        String text = state.strip();
        int open = text.indexOf('[');
        Material material = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
        if (material == null) throw new IllegalArgumentException("Unknown block " + state);
        TreeMap<String, String> properties = defaults(material.getKey().getKey());
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Malformed state " + state);
            String inside = text.substring(open + 1, text.length() - 1);
            if (!inside.isBlank())
                for (String pair : inside.split(",")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length != 2 || !kv[0].strip().matches("[a-z_0-9]+") || !kv[1].strip().matches("[a-z_0-9]+"))
                        throw new IllegalArgumentException("Malformed property '" + pair + "' in " + state);
                    // Any lower-case key and value are kept, even ones the block does not have;
                    // Paper rejects such properties.
                    properties.put(kv[0].strip(), kv[1].strip());
                }
        }
        return new BlockDataImpl(material, properties).view();
    }

    /**
     * Only these families get defaults; Paper fills in every property of a block's default state.
     */
    private static TreeMap<String, String> defaults(String id) {
        TreeMap<String, String> p = new TreeMap<>();
        if (id.endsWith("_wall_sign") || id.endsWith("_stairs") || id.endsWith("chest") || id.endsWith("furnace")
                || id.equals("smoker") || id.equals("barrel") || id.endsWith("_wall_head") || id.equals("lectern")
                || id.endsWith("_trapdoor") || id.endsWith("_door") || id.endsWith("observer") || id.endsWith("piston")
                || id.equals("ladder") || id.equals("dispenser") || id.equals("dropper") || id.equals("decorated_pot"))
            p.put("facing", "north");
        if (id.endsWith("_leaves")) { p.put("distance", "7"); p.put("persistent", "false"); p.put("waterlogged", "false"); }
        if (id.equals("water_cauldron") || id.equals("powder_snow_cauldron")) p.put("level", "1");
        if (id.equals("water") || id.equals("lava")) p.put("level", "0");
        if (id.equals("vine") || id.equals("glow_lichen") || id.equals("sculk_vein") || id.equals("resin_clump"))
            for (String face : id.equals("vine") ? List.of("east", "north", "south", "up", "west") : FACES) p.put(face, "false");
        return p;
    }

    private BlockData view() {
        List<Class<?>> types = new ArrayList<>(List.of(BlockData.class));
        if (properties.containsKey("facing")) types.add(material.getKey().getKey().endsWith("_wall_sign") ? WallSign.class : Directional.class);
        if (properties.containsKey("level")) types.add(Levelled.class);
        if (properties.containsKey("persistent")) types.add(Leaves.class);
        if (properties.keySet().containsAll(SIDES) && !properties.containsKey("facing")) types.add(MultipleFacing.class);
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(), types.toArray(new Class<?>[0]), this);
    }

    private static BlockFace face(String name) { return BlockFace.valueOf(name.toUpperCase(Locale.ROOT)); }
    private static String name(BlockFace face) { return face.name().toLowerCase(Locale.ROOT); }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String id = material.getKey().getKey();
        return switch (method.getName()) {
            case "getMaterial" -> material;
            case "getAsString" -> asString();
            case "clone" -> new BlockDataImpl(material, new TreeMap<>(properties)).view();
            case "rotate" -> { rotate((StructureRotation) args[0]); yield null; }
            // The colour is a hash of the state string, not the game's map colour.
            case "getMapColor" -> Color.fromRGB(asString().hashCode() & 0xFFFFFF);
            case "requiresCorrectToolForDrops" -> id.contains("stone") || id.contains("ore") || id.contains("brick")
                    || id.contains("deepslate") || id.endsWith("_block") && !id.equals("grass_block");
            // Any pickaxe counts as preferred for every block here, and no other tool ever does.
            case "isPreferredTool" -> args[0] != null && ((org.bukkit.inventory.ItemStack) args[0]).getType().getKey().getKey().endsWith("_pickaxe");
            // Always 1 here, whatever the block or tool.
            case "getDestroySpeed" -> 1f;
            case "createBlockState" -> new org.bukkit.block.BlockState(null, (BlockData) proxy, null);
            case "getFacing" -> face(properties.get("facing"));
            case "setFacing" -> { properties.put("facing", name((BlockFace) args[0])); yield null; }
            case "getFaces" -> method.getDeclaringClass() == MultipleFacing.class ? onFaces()
                    : EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
            case "getAllowedFaces" -> allowedFaces();
            case "hasFace" -> "true".equals(properties.get(name((BlockFace) args[0])));
            case "setFace" -> { properties.put(name((BlockFace) args[0]), args[1].toString()); yield null; }
            case "getLevel" -> Integer.parseInt(properties.get("level"));
            case "setLevel" -> { properties.put("level", args[0].toString()); yield null; }
            case "getMaximumLevel" -> id.endsWith("cauldron") ? 3 : 15;
            case "isPersistent" -> Boolean.parseBoolean(properties.get("persistent"));
            case "setPersistent" -> { properties.put("persistent", args[0].toString()); yield null; }
            case "equals" -> args[0] instanceof BlockData other && other.getAsString().equals(asString());
            case "hashCode" -> asString().hashCode();
            case "toString" -> "BlockData{" + asString() + "}";
            // Any method not listed above throws UnsupportedOperationException instead of acting
            // as Paper would.
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private Set<BlockFace> allowedFaces() {
        Set<BlockFace> allowed = EnumSet.noneOf(BlockFace.class);
        for (String f : FACES) if (properties.containsKey(f)) allowed.add(face(f));
        return allowed;
    }

    private Set<BlockFace> onFaces() {
        Set<BlockFace> on = EnumSet.noneOf(BlockFace.class);
        for (String f : FACES) if ("true".equals(properties.get(f))) on.add(face(f));
        return on;
    }

    private String asString() {
        StringBuilder out = new StringBuilder(material.getKey().asString());
        if (!properties.isEmpty()) {
            out.append('[');
            properties.forEach((k, v) -> out.append(k).append('=').append(v).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }

    /** Turns the horizontal properties clockwise by the rotation's quarter turns. */
    private void rotate(StructureRotation rotation) {
        int turns = rotation.ordinal();
        if (turns == 0) return;
        String facing = properties.get("facing");
        if (facing != null && SIDES.contains(facing)) properties.put("facing", SIDES.get((SIDES.indexOf(facing) + turns) % 4));
        if (turns % 2 == 1 && properties.containsKey("axis") && !properties.get("axis").equals("y"))
            properties.put("axis", properties.get("axis").equals("x") ? "z" : "x");
        if (properties.containsKey("rotation"))
            properties.put("rotation", Integer.toString((Integer.parseInt(properties.get("rotation")) + 4 * turns) % 16));
        if (properties.keySet().containsAll(SIDES)) {
            Map<String, String> was = new TreeMap<>(properties);
            for (int i = 0; i < 4; i++) properties.put(SIDES.get((i + turns) % 4), was.get(SIDES.get(i)));
        }
    }
}
