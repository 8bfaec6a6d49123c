/*
 * Converts a BlockVolume to and from Sponge schematic bytes. Writing walks the volume in y, z, x
 * order, gives each new block state the next palette index and appends that index as a varint. It
 * then wraps the palette, the data and the block entities in a Schematic compound under an unnamed
 * root. Reading checks the version, restores the dimensions and rebuilds the palette as an
 * index-to-state array. It then decodes the varints in the same y, z, x order, so the i-th index
 * lands on the same coordinate it was written from.
 */
package com.ixvitia.minecraft.kowloon_core.schematic;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.NbtException;
import com.ixvitia.minecraft.kowloon_core.nbt.NbtIO;
import com.ixvitia.minecraft.kowloon_core.nbt.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader and writer for the Sponge v3 `.schem` file: a `Schematic` compound at version 3 whose
 * block indices inside `Blocks.Data` are unsigned LEB128 varints into `Blocks.Palette`.
 */
public final class SpongeSchematic {
  /**
   * Written as `Version`, and the only version that read accepts.
   */
  public static final int VERSION = 3;

  private SpongeSchematic() {}

  /** What reading a schematic yields: the volume plus the data version it was saved from. */
  public record Loaded(BlockVolume volume, int dataVersion) {}

  /** Writes an `.schem` byte array stamping the saving game's `dataVersion`. */
  public static byte[] write(BlockVolume volume, int dataVersion) throws IOException {
    // Insertion order puts entries in index order, since each index is the map size when its state
    // is first seen.
    Map<String, Integer> palette = new LinkedHashMap<>();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    for (int y = 0; y < volume.height(); y++)
      for (int z = 0; z < volume.length(); z++)
        for (int x = 0; x < volume.width(); x++) {
          // The lambda runs before insertion, so a new state gets the next free index. For
          // example, stone, air, stone is written as 0, 1, 0.
          int index = palette.computeIfAbsent(volume.get(x, y, z), state -> palette.size());
          writeVarInt(data, index);
        }

    CompoundTag paletteTag = new CompoundTag();
    palette.forEach(paletteTag::putInt);

    List<Tag> entities = new ArrayList<>();
    // The `Id` comes from the block state at the entity's own position in the volume.
    volume.blockEntities().forEach((pos, entityData) -> {
      CompoundTag entity = new CompoundTag()
          .put("Pos", new Tag.IntArrayTag(new int[] {pos.x(), pos.y(), pos.z()}))
          .putString("Id", blockEntityId(volume.get(pos)));
      // An empty data compound is left out, and read turns a missing `Data` back into an empty
      // compound.
      if (entityData.size() > 0)
        entity.put("Data", entityData.copy());
      entities.add(entity);
    });

    // The compound is built before `BlockEntities`, so an empty volume still writes an empty list.
    CompoundTag blocks = new CompoundTag()
        .put("Palette", paletteTag)
        .put("Data", new Tag.ByteArrayTag(data.toByteArray()))
        // 10 is the compound tag type
        .put("BlockEntities", Tag.ListTag.of((byte) 10, entities));

    CompoundTag schematic = new CompoundTag()
        .putInt("Version", VERSION)
        .putInt("DataVersion", dataVersion)
        .putShort("Width", unsignedShort(volume.width()))
        .putShort("Height", unsignedShort(volume.height()))
        .putShort("Length", unsignedShort(volume.length()))
        .put("Offset", new Tag.IntArrayTag(new int[] {0, 0, 0}))
        .put("Blocks", blocks);

    CompoundTag root = new CompoundTag().put("Schematic", schematic);
    // The root compound is written with an empty name.
    return NbtIO.write("", root, true);
  }

  /**
   * Reads an `.schem` byte array. Block-entity contents are kept as copied raw {@link CompoundTag}s.
   */
  public static Loaded read(byte[] bytes) throws IOException {
    CompoundTag root = NbtIO.read(bytes).tag();
    CompoundTag schematic = root.findCompound("Schematic")
        .orElseThrow(() -> new NbtException("Not a Sponge v3 schematic: no Schematic compound"));
    int version = schematic.getInt("Version");
    if (version != VERSION)
      throw new NbtException("Unsupported Sponge schematic version " + version);

    // Dimensions are stored as signed shorts, so the mask restores values above 32767. For
    // example, 40000 is written as -25536, and -25536 & 0xFFFF gives 40000.
    int sizeX = schematic.getInt("Width") & 0xFFFF;
    int sizeY = schematic.getInt("Height") & 0xFFFF;
    int sizeZ = schematic.getInt("Length") & 0xFFFF;
    BlockVolume volume = new BlockVolume(sizeX, sizeY, sizeZ);

    CompoundTag blocks = schematic.getCompound("Blocks");
    CompoundTag paletteTag = blocks.getCompound("Palette");
    // Palette indices must fill 0 to size-1 with no gaps. A gap leaves a null slot, which the data
    // loop rejects when that index is used.
    String[] palette = new String[paletteTag.size()];
    paletteTag.entries().forEach((state, index) -> {
      // Each palette value is cast to an int tag, so another tag type fails with a
      // ClassCastException.
      int i = ((Tag.IntTag) index).value();
      if (i < 0 || i >= palette.length)
        throw new NbtException("Palette index " + i + " out of range");
      palette[i] = state;
    });

    byte[] data = blocks.getByteArray("Data");
    // A one-element array lets readVarInt advance the shared read position.
    int[] cursor = {0};
    for (int y = 0; y < sizeY; y++)
      for (int z = 0; z < sizeZ; z++)
        for (int x = 0; x < sizeX; x++) {
          int index = readVarInt(data, cursor);
          if (index >= palette.length || palette[index] == null)
            throw new NbtException("Block data references missing palette entry " + index);
          volume.set(x, y, z, palette[index]);
        }
    // The data must be used up exactly, one varint per block, with nothing left over.
    if (cursor[0] != data.length)
      throw new NbtException("Block data has " + (data.length - cursor[0]) + " trailing bytes");

    // `BlockEntities` is optional, and a schematic without it loads with no block entities.
    if (blocks.contains("BlockEntities"))
      for (Tag tag : blocks.getList("BlockEntities")) {
        CompoundTag entity = (CompoundTag) tag;
        int[] pos = entity.getIntArray("Pos");
        CompoundTag entityData = entity.findCompound("Data").map(CompoundTag::copy).orElseGet(CompoundTag::new);
        volume.setBlockEntity(new Vec3i(pos[0], pos[1], pos[2]), entityData);
      }

    return new Loaded(volume, schematic.getInt("DataVersion"));
  }

  /**
   * Values up to 65535 pass the check, and the cast wraps those above 32767 to negatives, which
   * read masks back.
   */
  private static short unsignedShort(int value) {
    if (value > 0xFFFF)
      throw new IllegalArgumentException("Schematic dimension " + value + " too large");
    return (short) value;
  }

  /** `Id` for a `BlockEntities` entry, derived from the block id. */
  static String blockEntityId(String state) {
    // The order matters: `oak_hanging_sign` also ends in `_sign`, so hanging signs are checked
    // first. Any block not matched here uses its own id.
    String block = BlockStates.blockId(state);
    if (block.endsWith("_hanging_sign")) return "minecraft:hanging_sign";
    if (block.endsWith("_sign")) return "minecraft:sign";
    if (block.endsWith("_head") || block.endsWith("_skull")) return "minecraft:skull";
    if (block.endsWith("_bed")) return "minecraft:bed";
    if (block.endsWith("_banner")) return "minecraft:banner";
    // There is no leading underscore, so both the plain `shulker_box` and the coloured ones match.
    if (block.endsWith("shulker_box")) return "minecraft:shulker_box";
    if (block.equals("minecraft:spawner")) return "minecraft:mob_spawner";
    if (block.endsWith("campfire")) return "minecraft:campfire";
    if (block.endsWith("command_block")) return "minecraft:command_block";
    return block;
  }

  /**
   * Writes 7 bits per byte, low bits first, and sets the high bit while more bytes follow. For
   * example, 300 becomes 0xAC 0x02. The unsigned shift makes a negative value end after five
   * bytes.
   */
  private static void writeVarInt(ByteArrayOutputStream out, int value) {
    while ((value & ~0x7F) != 0) {
      out.write((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.write(value);
  }

  /**
   * Reverses writeVarInt. Shifts run 0, 7, 14, 21, 28, so a sixth byte raises an error. Running
   * out of data before a byte without the high bit also raises an error.
   */
  private static int readVarInt(byte[] data, int[] cursor) {
    int value = 0;
    int shift = 0;
    while (true) {
      if (cursor[0] >= data.length)
        throw new NbtException("Block data ends mid-varint");
      byte b = data[cursor[0]++];
      value |= (b & 0x7F) << shift;
      if ((b & 0x80) == 0)
        break;
      shift += 7;
      if (shift > 28)
        throw new NbtException("Varint too long in block data");
    }
    return value;
  }
}
