/*
 * Reads and writes binary NBT: a type byte, a modified-UTF-8 name, then the payload, with the root
 * required to be a compound. `read` and `write` handle whole `CompoundTag` trees through the
 * recursive `readPayload` and `writePayload`. `Reader` and `Writer` stream the root's entries one
 * at a time, reusing `open` and those payload helpers. `Reader` tracks a pending entry type, the
 * elements a begun list still owes, and the open compound depth, and it throws
 * `IllegalStateException` if calls skip a step. Nesting is capped at `MAX_DEPTH`, lengths must be
 * non-negative, and arrays grow as data arrives rather than being sized from a declared length.
 */
package com.ixvitia.minecraft.kowloon_core.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the NBT wire format: root is a named compound, optionally gzip-wrapped. On
 * reading, gzip is detected by its magic bytes.
 */
public final class NbtIO {

    /** Defensive nesting cap, to stop stack blowups on corrupt input early. */
    private static final int MAX_DEPTH = 512;

    /**
     * Not instantiable: all entry points are static or the nested stream classes.
     */
    private NbtIO() {
    }

    /** A decoded root: its name and compound. */
    public record Named(String name, CompoundTag tag) {
    }

    /** Reads a root, sniffing gzip by its magic {@code 0x1f8b}. */
    public static Named read(byte[] data) throws IOException {
        return read(new ByteArrayInputStream(data));
    }

    /** Reads a root from a stream, gzip-sniffed. The whole tree is built in memory. */
    public static Named read(InputStream in) throws IOException {
        // `open` has already consumed the gzip sniff and the root's type byte, so the root's name
        // comes next.
        DataInputStream data = open(in);
        String name = data.readUTF();
        // The root payload is read at depth 0, and each nesting level adds one.
        return new Named(name, (CompoundTag) readPayload(data, (byte) 10, 0));
    }

    /**
     * Opens a decompressed data stream over the input, past the gzip sniff and the root's type byte -
     * shared by the materializing reader and the pull reader.
     */
    private static DataInputStream open(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        // The two sniffed bytes are pushed back by `reset`, so the chosen stream sees them.
        // Without this, a gzip stream would lose its header and a plain stream its root type byte.
        buffered.mark(2);
        // `read` returns -1 at end of input, which never matches the magic, so input shorter than
        // two bytes takes the plain path and `readByte` then throws `EOFException`.
        int b0 = buffered.read();
        int b1 = buffered.read();
        buffered.reset();
        // Gzip magic: 0x1f8b.
        InputStream source = (b0 == 0x1f && b1 == 0x8b) ? new GZIPInputStream(buffered) : buffered;
        DataInputStream data = new DataInputStream(new BufferedInputStream(source, 64 * 1024));
        byte type = data.readByte();
        // Any root other than a compound (type 10) is rejected before the name is read.
        if (type != 10) {
            throw new NbtException("Root tag must be a compound, found type " + type);
        }
        return data;
    }

    /**
     * Reads a root one entry at a time, holding one value - the counterpart to {@link Writer}, for
     * a file too large to build whole in memory. The caller drives the walk: {@link #next}
     * names the entries, {@link #type} says what the entry's payload is, and the payload is
     * taken as a value, entered as a compound, or walked as a list.
     *
     * <p>Each entry must be consumed before the next, and a false step throws rather than
     * desyncing the stream.
     */
    public static final class Reader implements Closeable {

        /** Nothing pending: no entry's payload is waiting to be read. */
        private static final byte NOTHING = -1;

        private final DataInputStream data;
        private final String name;

        /** The current entry's payload type, while its value is unread - or {@link #NOTHING}. */
        private byte pending = NOTHING;

        /** The current list's element type and how many elements it still owes. */
        private byte elementType;
        /**
         * Zero whenever no list is in progress. `settled` forbids a new entry while it is
         * positive.
         */
        private int owed;

        /** Open compounds: the root's, then each {@link #enter()}ed one. */
        private int depth = 1;

        public Reader(InputStream in) throws IOException {
            // The root's name is read at construction, so the reader starts inside the root
            // compound, hence `depth` 1.
            this.data = open(in);
            this.name = data.readUTF();
        }

        /** The root's name. */
        public String name() {
            return name;
        }

        /**
         * The next entry's name in the compound being read, positioning {@link #type} and
         * {@link #value} at its payload - or null when the compound ends.
         *
         * @throws IllegalStateException when a list's elements are unread, or the previous entry's
         *     value is, or the root has already ended
         */
        public String next() throws IOException {
            // The previous entry's value, compound or list must be fully consumed first, or the
            // stream would be read mid-payload.
            settled();
            if (depth == 0) {
                throw new IllegalStateException("The root compound has ended");
            }
            byte type = data.readByte();
            // Type 0 is END, closing the current compound. When depth reaches 0 the root has
            // closed and a further `next` throws.
            if (type == 0) {
                depth--;
                return null;
            }
            // The type is remembered until `value`, `enter` or `list` consumes the payload.
            pending = type;
            return data.readUTF();
        }

        /**
         * Switches the entry {@link #next} named to a list and returns its length; each element is
         * then read by {@link #element}. A non-empty list of END elements is rejected.
         */
        public int list() throws IOException {
            // `owing` first throws if no entry is pending. Only then is the pending type checked
            // against 9, the list type.
            if (owing("a list") != 9) {
                throw new NbtException("Expected a list, found type " + pending);
            }
            pending = NOTHING;
            elementType = data.readByte();
            // The list header is the element type byte followed by an int count, and a negative
            // count throws through `length`.
            owed = length(data.readInt());
            if (owed > 0 && elementType == 0) {
                throw new NbtException("Non-empty list of END tags");
            }
            return owed;
        }

        /** The next element of the list {@link #list} switched to.
         * @throws IllegalStateException when the list has no more elements */
        public Tag element() throws IOException {
            if (owed == 0) {
                throw new IllegalStateException("The list has no more elements");
            }
            owed--;
            // Elements belong to the current compound, so they are read one level deeper.
            // `pending` stays clear, so only `element` may be called until `owed` reaches 0.
            return readPayload(data, elementType, depth + 1);
        }

        /** The current entry's type, without reading its value. */
        public byte type() {
            // Does not clear `pending`, so it can be asked repeatedly before the value is taken.
            return owing("an entry");
        }

        /** The current entry's payload, read whole: a scalar or array, or the whole subtree. */
        public Tag value() throws IOException {
            byte type = owing("an entry");
            pending = NOTHING;
            // The whole payload is read recursively. For a compound entry this reads its full
            // subtree, including its END byte.
            return readPayload(data, type, depth);
        }

        /**
         * Opens the compound the last {@link #next} named, for {@link #next} - still one entry at a
         * time just deeper, and one level closer to the depth cap.
         */
        public void enter() {
            // Nothing is read here: the compound's entries then come from `next`, whose null
            // return marks the compound's END and steps back out.
            if (owing("a compound") != 10) {
                throw new NbtException("Expected a compound, found type " + pending);
            }
            // The same cap that `readPayload` applies, so a streamed walk cannot nest deeper than
            // a materializing read.
            if (depth >= MAX_DEPTH) {
                throw new NbtException("NBT nested deeper than " + MAX_DEPTH);
            }
            pending = NOTHING;
            depth++;
        }

        /** The type of the entry {@link #next} last named, until its value is read. */
        private byte owing(String what) {
            if (pending == NOTHING) {
                throw new IllegalStateException("There's no entry to read as " + what);
            }
            return pending;
        }

        /** Nothing may be skipped: a trailing unread value or list is a step the walk forgot. */
        private void settled() {
            if (pending != NOTHING) {
                throw new IllegalStateException("The last entry's value hasn't been read");
            }
            if (owed > 0) {
                throw new IllegalStateException("The list begun has " + owed + " elements unread");
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the data stream also closes the streams it wraps, down to the caller's
            // input.
            data.close();
        }
    }

    // ---- Writing -------------------------------------------------------------------------------

    public static byte[] write(String name, CompoundTag root, boolean gzip) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are gzipped when `gzip` is true, and the whole encoding is held in memory.
        write(bytes, name, root, gzip);
        return bytes.toByteArray();
    }

    /**
     * Gzip at level 1, trading size for speed.
     */
    public static byte[] writeQuickly(String name, CompoundTag root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The deflater is a protected field, so its level is set from an anonymous subclass.
        write(bytes, name, root, new Gzip(bytes) {
            {
                def.setLevel(Deflater.BEST_SPEED);
            }
        });
        // Safe to take here: the private `write` has flushed the buffer and finished the gzip
        // trailer.
        return bytes.toByteArray();
    }

    public static void write(OutputStream out, String name, CompoundTag root, boolean gzip) throws IOException {
        // A gzip wrapper is made per call. Otherwise the caller's stream is written to directly.
        write(out, name, root, gzip ? new Gzip(out) : out);
    }

    /** A gzip wrapper that frees its compressor once the trailer is written, not at garbage collection. */
    private static class Gzip extends GZIPOutputStream {
        Gzip(OutputStream out) throws IOException {
            super(out);
        }

        @Override
        public void finish() throws IOException {
            try {
                super.finish();
            } finally {
                def.end();
            }
        }
    }

    /** Writes a root to the given sink, which this leaves open: the caller owns what it wraps. */
    private static void write(OutputStream out, String name, CompoundTag root, OutputStream sink) throws IOException {
        // The buffered stream is flushed but never closed, so `sink` and the caller's stream stay
        // open.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(sink, 64 * 1024));
        // Root header: compound type, name, then the payload, which ends with the root's END byte.
        data.writeByte(10);
        data.writeUTF(name);
        writePayload(data, root);
        data.flush();
        if (sink instanceof GZIPOutputStream gz) {
            // `finish` writes the gzip trailer without closing the underlying stream.
            gz.finish();
        }
    }

    /**
     * Writes a root one entry at a time, holding one value - a compound's tags stream straight to
     * the output, so a file too large to build whole in memory can still be written.
     *
     * <p>Every list's length is checked against its elements as they arrive, a new entry can't be
     * begun under an unfinished list, and closing the root with anything still owed throws rather
     * than writing a short list.
     */
    public static final class Writer implements Closeable {

        private final OutputStream sink;
        private final DataOutputStream data;

        /** Elements the list begun still owes. */
        private int owed;

        public Writer(OutputStream out, String name, boolean gzip) throws IOException {
            // The writer owns `sink`, and `close` closes it together with the caller's stream.
            this.sink = gzip ? new GZIPOutputStream(out) : out;
            this.data = new DataOutputStream(new BufferedOutputStream(sink, 64 * 1024));
            // The root header is written up front. Entries follow, and the root's END byte is
            // written only by `close`.
            data.writeByte(10);
            data.writeUTF(name);
        }

        /** An entry at the root with a whole-value payload.
         * @throws IllegalStateException when a list's elements are unwritten */
        public Writer put(String key, Tag tag) throws IOException {
            // Refuses to begin an entry while a begun list still owes elements.
            settled();
            // Same entry layout as a compound's child: type, key, payload.
            data.writeByte(tag.type());
            data.writeUTF(key);
            writePayload(data, tag);
            return this;
        }

        /**
         * Begins a list at the root; {@link #element} then writes its elements one at a time.
         */
        public Writer list(String key, byte elementType, int length) throws IOException {
            settled();
            data.writeByte(9);
            data.writeUTF(key);
            data.writeByte(elementType);
            // The length is declared before any element is written, so `element` must be called
            // exactly `length` times before the next entry or `close`.
            data.writeInt(length);
            owed = length;
            return this;
        }

        /** The list's next element.
         * @throws IllegalStateException when the list has all its elements */
        public Writer element(Tag tag) throws IOException {
            if (owed == 0) {
                // An element beyond the declared length is rejected, because the header already
                // fixed the count.
                throw new IllegalStateException("The list has all its elements");
            }
            owed--;
            // List elements carry no type byte or name, only the payload.
            writePayload(data, tag);
            return this;
        }

        private void settled() {
            if (owed > 0) {
                throw new IllegalStateException("The list begun is " + owed + " elements short");
            }
        }

        /** Closes the root compound, and the stream - nothing of this writer is usable after. */
        @Override
        public void close() throws IOException {
            try {
                // If a list is still short this throws, and the `finally` still closes the sink,
                // leaving output without the root's END byte.
                settled();
                // END byte closing the root compound.
                data.writeByte(0);
                data.flush();
                if (sink instanceof GZIPOutputStream gz) {
                    gz.finish();
                }
            } finally {
                sink.close();
            }
        }
    }

    // ---- Payloads ------------------------------------------------------------------------------

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        // The root is at depth 0 and each level adds one, so depth 512 is read and 513 throws.
        if (depth > MAX_DEPTH) {
            throw new NbtException("NBT nested deeper than " + MAX_DEPTH);
        }
        return switch (type) {
            // Scalars are read big-endian, as `DataInput` defines.
            case 1 -> new Tag.ByteTag(in.readByte());
            case 2 -> new Tag.ShortTag(in.readShort());
            case 3 -> new Tag.IntTag(in.readInt());
            case 4 -> new Tag.LongTag(in.readLong());
            case 5 -> new Tag.FloatTag(in.readFloat());
            case 6 -> new Tag.DoubleTag(in.readDouble());
            // Int length prefix, then the bytes, gathered by `readBytes`.
            case 7 -> new Tag.ByteArrayTag(readBytes(in, length(in.readInt())));
            // `readUTF` expects a two-byte length prefix and modified UTF-8.
            case 8 -> new Tag.StringTag(in.readUTF());
            case 9 -> {
                byte elementType = in.readByte();
                int length = length(in.readInt());
                // Element type END (0) is allowed only for an empty list.
                if (length > 0 && elementType == 0) {
                    throw new NbtException("Non-empty list of END tags");
                }
                // Capacity is capped at 1024 so a large declared length allocates nothing up
                // front. The list grows as elements arrive, and truncated input hits EOF first.
                List<Tag> items = new ArrayList<>(Math.min(length, 1024));
                for (int i = 0; i < length; i++) {
                    items.add(readPayload(in, elementType, depth + 1));
                }
                yield new Tag.ListTag(elementType, items);
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                // Reads children until an END byte. A repeated key replaces the earlier value in
                // the first key's position.
                for (byte child = in.readByte(); child != 0; child = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(in, child, depth + 1));
                }
                yield compound;
            }
            case 11 -> {
                int length = length(in.readInt());
                // Starts at min(length, 1024) and doubles up to the length: a length of 3000 grows
                // 1024 → 2048 at i = 1024 → 3000 at i = 2048. The product is computed in long, so
                // the doubling cannot overflow int.
                int[] value = new int[Math.min(length, 1024)];
                for (int i = 0; i < length; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, (int) Math.min(length, 2L * i));
                    }
                    value[i] = in.readInt();
                }
                yield new Tag.IntArrayTag(value);
            }
            case 12 -> {
                int length = length(in.readInt());
                // Same growth scheme as the int array, for eight-byte elements.
                long[] value = new long[Math.min(length, 1024)];
                for (int i = 0; i < length; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, (int) Math.min(length, 2L * i));
                    }
                    value[i] = in.readLong();
                }
                yield new Tag.LongArrayTag(value);
            }
            default -> throw new NbtException("Unknown tag type " + type);
        };
    }

    /** Reads a byte array, growing it as the bytes arrive rather than trusting the length up front. */
    private static byte[] readBytes(DataInput in, int length) throws IOException {
        // Starts at min(length, 64 KiB) and doubles up to the length: 200000 bytes are read as
        // 65536, then up to 131072, then up to 200000.
        byte[] value = new byte[Math.min(length, 64 * 1024)];
        int read = 0;
        while (read < length) {
            if (read == value.length) {
                value = Arrays.copyOf(value, (int) Math.min(length, 2L * read));
            }
            int n = value.length - read;
            // Fills the rest of the current buffer, and throws `EOFException` if the stream ends
            // first.
            in.readFully(value, read, n);
            read += n;
        }
        return value;
    }

    private static int length(int length) {
        // Zero is allowed and gives an empty array or list. Only negative values are rejected.
        if (length < 0) {
            throw new NbtException("Negative NBT length " + length);
        }
        return length;
    }

    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case Tag.ByteTag t -> out.writeByte(t.value());
            case Tag.ShortTag t -> out.writeShort(t.value());
            case Tag.IntTag t -> out.writeInt(t.value());
            case Tag.LongTag t -> out.writeLong(t.value());
            case Tag.FloatTag t -> out.writeFloat(t.value());
            case Tag.DoubleTag t -> out.writeDouble(t.value());
            case Tag.ByteArrayTag t -> {
                // Int length prefix, mirroring the read side.
                out.writeInt(t.value().length);
                out.write(t.value());
            }
            case Tag.StringTag t -> out.writeUTF(t.value());
            case Tag.ListTag t -> {
                // The element type is written from the tag as is, followed by the element count.
                out.writeByte(t.elementType());
                out.writeInt(t.value().size());
                for (Tag item : t.value()) {
                    writePayload(out, item);
                }
            }
            case CompoundTag t -> {
                for (Map.Entry<String, Tag> entry : t.entries().entrySet()) {
                    // Each child's header is its own type byte and key, written in `entries()`
                    // insertion order.
                    out.writeByte(entry.getValue().type());
                    out.writeUTF(entry.getKey());
                    writePayload(out, entry.getValue());
                }
                // END byte closing this compound, which the reader's loop stops on.
                out.writeByte(0);
            }
            case Tag.IntArrayTag t -> {
                out.writeInt(t.value().length);
                for (int v : t.value()) {
                    out.writeInt(v);
                }
            }
            case Tag.LongArrayTag t -> {
                out.writeInt(t.value().length);
                for (long v : t.value()) {
                    out.writeLong(v);
                }
            }
        }
    }
}
