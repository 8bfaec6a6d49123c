/*
 * NBT as the schematic and store files use it: every tag kind survives a write and read, and
 * malformed data is refused with NbtException.
 */
package com.ixvitia.minecraft.kowloon_core.nbt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.SignText;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.schematic.SpongeSchematic;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Round-trips a compound holding every tag kind through NbtIO, both gzipped and not, and feeds it
 * malformed input that must raise NbtException. It then writes a BlockVolume as a Sponge schematic
 * and reads it back, checking block states, air, sign text and the ids that name block entities.
 */
class NbtTest {

    @Test
    void everyKindSurvivesARoundTrip() throws Exception {
        // The compound holds one entry of each of the twelve kinds, so a kind that fails to write
        // or read breaks the test.
        var root = new CompoundTag().putString("name", "tile").putInt("size", 8).putShort("s", (short) -2)
                .putByte("b", (byte) 1)
                .put("long", new Tag.LongTag(1L << 40)).put("f", new Tag.FloatTag(1.5f)).put("d", new Tag.DoubleTag(-0.25))
                .put("bytes", new Tag.ByteArrayTag(new byte[] {1, 2})).put("ints", new Tag.IntArrayTag(new int[] {3}))
                .put("longs", new Tag.LongArrayTag(new long[] {4L}))
                .put("list", Tag.ListTag.of((byte) 8, List.of(new Tag.StringTag("a"), new Tag.StringTag("b"))))
                .put("inner", new CompoundTag().putInt("x", 7));
        // The same data is written once gzipped and once plain, and NbtIO.read takes both without
        // being told which one it gets.
        for (boolean gzip : new boolean[] {true, false}) {
            var back = NbtIO.read(NbtIO.write("root", root, gzip));
            assertEquals("root", back.name());
            // Comparing the key lists as lists also checks that entry order survives the round
            // trip.
            assertEquals(List.copyOf(root.entries().keySet()), List.copyOf(back.tag().entries().keySet()));
            assertEquals(1L << 40, back.tag().getLong("long"));
            assertArrayEquals(new int[] {3}, back.tag().getIntArray("ints"));
            assertEquals(7, back.tag().getCompound("inner").getInt("x"));
            assertEquals(List.of(new Tag.StringTag("a"), new Tag.StringTag("b")), back.tag().getList("list"));
        }
    }

    @Test
    void refusesMalformedData() {
        // A root that isn't a compound, and a compound key of the wrong kind.
        assertThrows(NbtException.class, () -> NbtIO.read(new byte[] {8, 0, 0, 0, 0}));
        assertThrows(NbtException.class, () -> new CompoundTag().putString("size", "8").getInt("size"));
        // Asking for a key that is not there throws; no default value comes back.
        assertThrows(NbtException.class, () -> new CompoundTag().getString("missing"));
    }

    @Test
    void aSchematicKeepsBlocksAndBlockEntities() throws Exception {
        // The volume is 3 wide, 2 high and 4 long, so (2, 1, 3) below is the far corner on every
        // axis.
        var volume = new BlockVolume(3, 2, 4);
        volume.set(2, 1, 3, "minecraft:oak_stairs[facing=east]");
        volume.set(0, 0, 0, "minecraft:oak_sign");
        volume.setBlockEntity(new Vec3i(0, 0, 0), SignText.front(List.of("{street}")));
        // The data version 4440 is stored in the file and must come back unchanged.
        var back = SpongeSchematic.read(SpongeSchematic.write(volume, 4440));
        assertEquals(4440, back.dataVersion());
        assertEquals("minecraft:oak_stairs[facing=east]", back.volume().get(2, 1, 3));
        // A cell that was never set reads back as air.
        assertEquals("minecraft:air", back.volume().get(1, 1, 1));
        assertEquals("{street}", SignText.frontLines(back.volume().blockEntity(new Vec3i(0, 0, 0))).getFirst());
        // A block entity is named by its type, which for a spawner isn't the block's id.
        volume.set(1, 0, 0, "minecraft:spawner");
        volume.setBlockEntity(new Vec3i(1, 0, 0), new CompoundTag().putShort("Delay", (short) 20));
        // The root is read as raw NBT to reach the nesting Schematic, then Blocks, then
        // BlockEntities, where each entity is a compound holding its Id.
        var entities = NbtIO.read(SpongeSchematic.write(volume, 4440)).tag().getCompound("Schematic").getCompound("Blocks").getList("BlockEntities");
        // The oak sign's entity also comes out as minecraft:sign and not as its block id.
        assertEquals(Set.of("minecraft:sign", "minecraft:mob_spawner"),
                entities.stream().map(entity -> ((CompoundTag) entity).getString("Id")).collect(Collectors.toSet()));
    }
}
