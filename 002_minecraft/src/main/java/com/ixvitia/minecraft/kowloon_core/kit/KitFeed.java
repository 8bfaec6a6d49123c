/*
 * Models one publisher's signed kit feed as an immutable value, derives new versions of it, and
 * converts it to and from its signed file text. The compact constructor puts every instance in one
 * canonical form: kits sorted by name, entries sorted by number, and arrays cloned. That is why
 * signedBy produces text in a fixed order and why a feed read back equals the one written. A
 * writer calls with or withSuccessor, which raise the serial, and then signedBy or write. A
 * rotation calls withSuccessor on the old feed and then succeededBy with that feed's file bytes. A
 * reader calls read, which verifies the signature before it trusts any field and reads any
 * embedded predecessor the same way; succeeds later walks that chain back.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * One publisher's list of kits: the packages they publish, signed together with a serial number.
 * The on-disk file is {@code {"signed": <json>, "signature": base64}}, and {@code signed} is these
 * fields only, so the signature covers them byte for byte:
 * {@code
 * {
 *   "format": 1,
 *   "publisher": "Kowloon",
 *   "key": "<publisher's public key, base64>",
 *   "serial": 7,
 *   "successor": "<next key's public key, base64>",   // absent unless a rotation was announced
 *   "predecessor": "<previous feed.json, file text>", // absent unless this feed is a rotation
 *   "kits": {
 *     "core": [{"number": 3, "version": "...", "sha256": "...", "file": "..."}]
 *   }
 * }
 * }
 * <p>
 * A publisher's key is rotated by naming the next key as {@code successor} in the old feed.
 * {@link #succeededBy} writes the new feed, carrying the old feed's file as its
 * {@code predecessor}, and that file must name the new key as its successor.
 * <p>
 * Entries are kept in package-number order per kit, so a feed read back is equal to the one
 * written.
 */
public record KitFeed(
    String publisher,
    byte[] publicKey,
    long serial,
    Map<String, List<Entry>> kits,
    Optional<byte[]> successor,
    Optional<String> predecessor
) {

    /**
     * The default file name for a feed.
     */
    public static final String FILE = "feed.json";

    /**
     * The biggest feed file read.
     */
    public static final int MAX_BYTES = 1024 * 1024;

    /**
     * The only format value read accepts, and the first field signedBy writes.
     */
    private static final int FORMAT = 1;
    /**
     * Exactly 64 lowercase hex digits, so a hash in uppercase fails read; this matches the
     * lowercase HexFormat output KitFetch compares it against.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * One to 64 ASCII letters or digits; a version containing a dot or a dash is refused.
     */
    private static final Pattern VERSION = Pattern.compile("[A-Za-z0-9]{1,64}");
    /**
     * One to 64 characters, none of them an ASCII control character.
     */
    private static final Pattern PUBLISHER_NAME = Pattern.compile("[^\\p{Cntrl}]{1,64}");
    /**
     * Bounds how many nested predecessors succeeds will parse while it looks for a key.
     */
    private static final int MAX_HOPS = 8;

    /**
     * One published package's entry in a feed: its number, version, hash, and file name. The name
     * is checked on reading against the one from {@link KitPackage#fileName(String, int)}.
     */
    public record Entry(int number, String version, String sha256, String file) {

    }

    /**
     * Checks the key, sorts each kit's entries by number, and copies the arrays.
     */
    public KitFeed {
        // The key is checked before anything is copied, so a bad key fails construction outright.
        PublisherKey.requirePublic(publicKey);
        // A TreeMap orders kits by name, so both serialisation order and equality are independent
        // of the map type the caller passed.
        final var sorted = new TreeMap<String, List<Entry>>();
        // Stream.sorted is stable, so entries that share a number keep their input order; toList
        // returns an unmodifiable list.
        kits.forEach((name, entries) -> sorted.put(name, entries.stream()
            .sorted(Comparator.comparingInt(Entry::number))
            .toList()));
        // The feed holds its own sorted copy, so later changes to the caller's map don't reach it.
        kits = Collections.unmodifiableMap(sorted);
        publicKey = publicKey.clone();
        // The successor's bytes are cloned for the same reason the key is.
        successor = successor.map(byte[]::clone);
    }

    /**
     * For feeds that aren't the result of a rotation; the predecessor is empty.
     */
    public KitFeed(
        String publisher,
        byte[] publicKey,
        long serial,
        Map<String, List<Entry>> kits,
        Optional<byte[]> successor
    ) {
        this(publisher, publicKey, serial, kits, successor, Optional.empty());
    }

    /**
     * A feed with nothing in it.
     */
    public static KitFeed empty(String publisher, byte[] publicKey) {
        // The serial starts at 0, and read refuses any serial below 1, so a written file only
        // reads back once with has raised the serial to at least 1.
        return new KitFeed(publisher, publicKey, 0, Map.of(), Optional.empty());
    }

    /**
     * The identifier a feed's signer is followed and shown under.
     */
    public String publisherId() {
        return PublisherKey.id(publicKey);
    }

    /**
     * The highest-numbered package of a kit in the feed.
     */
    public Optional<Entry> latest(String kit) {
        // The constructor sorted the entries by number, so the last element is the highest; a kit
        // the feed doesn't list gives empty.
        final var entries = kits.getOrDefault(kit, List.of());
        return entries.isEmpty() ? Optional.empty() : Optional.of(entries.get(entries.size() - 1));
    }

    /**
     * The feed with one more package listed, and a serial number one more than this one's.
     */
    public KitFeed with(String kit, Entry entry) {
        // The copy is needed because kits is unmodifiable; the constructor re-sorts the new entry
        // into place.
        final var next = new TreeMap<>(kits);
        final var entries = new ArrayList<>(next.getOrDefault(kit, List.of()));
        // A repeated number isn't refused here, but a file listing it fails read.
        entries.add(entry);
        next.put(kit, entries);
        // Example: a feed at serial 7 yields one at serial 8, with its successor and predecessor
        // carried over.
        return new KitFeed(publisher, publicKey, serial + 1, next, successor, predecessor);
    }

    /**
     * The feed naming the next key as its own key's successor, with a serial one more than this
     * feed's.
     */
    public KitFeed withSuccessor(byte[] key) {
        PublisherKey.requirePublic(key);

        if (Arrays.equals(key, publicKey)) {
            throw new KitException("A successor is another key, and this is the feed's own");
        }

        // Any successor named before is replaced; the publisher, kits and predecessor are kept.
        return new KitFeed(publisher, publicKey, serial + 1, kits, Optional.of(key), predecessor);
    }

    /**
     * The feed under its successor key, carrying this feed's file as its predecessor. This feed
     * must name the key as its successor, and the file must read back as this feed. The serial
     * and the publisher name stay unchanged.
     */
    public KitFeed succeededBy(byte[] key, byte[] file) {
        // The key must match, byte for byte, the one this feed announced through withSuccessor.
        if (successor.isEmpty() || !Arrays.equals(successor.get(), key)) {
            throw new KitException(
                "The feed doesn't name the key " + PublisherKey.id(key) + " its successor");
        }

        // read verifies the file's signature and equals compares every field, so a file from
        // another serial or another feed is refused.
        if (!read(file).equals(this)) {
            throw new KitException("The file isn't this feed's");
        }

        // Example: a feed under key A at serial 7 that names B becomes a feed under B at serial 7.
        // Its successor is empty and it carries A's file text, which read will later require to
        // name B.
        return new KitFeed(publisher, key, serial, kits, Optional.empty(), Optional.of(new String(file, StandardCharsets.UTF_8)));
    }

    /**
     * Whether a key signed one of this feed's predecessors, following at most {@code MAX_HOPS}
     * hand-overs back.
     */
    public boolean succeeds(byte[] key) {
        var feed = this;
        var hops = 0;

        // The loop ends after MAX_HOPS parses or when no predecessor is left. The starting feed's
        // own key is never compared, only the keys of its predecessors.
        while (hops < MAX_HOPS && feed.predecessor.isPresent()) {
            // Example: feed C carries B's file, which carries A's; succeeds(A) is true on the
            // second hop. Each parse runs read again, signature checks included.
            feed = read(feed.predecessor.get().getBytes(StandardCharsets.UTF_8));
            hops++;

            if (Arrays.equals(feed.publicKey, key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The signed file text for the feed. Only the feed's own key may sign it, and the signature
     * is checked against the public key before the text is returned.
     */
    public byte[] signedBy(Signer signer) {
        // A signer for another key is refused, so the key a feed carries always matches the key
        // that signs it.
        if (!Arrays.equals(signer.publicKey(), publicKey)) {
            throw new KitException(
                "A feed is signed by its own publisher's key, and this is another's");
        }

        // The fields go out in the fixed order shown in the class comment, with numbers as plain
        // decimal.
        final var signed = new StringBuilder()
            .append("{\"format\":").append(FORMAT)
            .append(",\"publisher\":").append(quoted(publisher))
            .append(",\"key\":").append(quoted(Base64.getEncoder().encodeToString(publicKey)))
            .append(",\"serial\":").append(serial);

        successor.ifPresent(key -> signed.append(",\"successor\":")
            .append(quoted(Base64.getEncoder().encodeToString(key))));
        // The earlier feed's whole file is embedded as one escaped string, so each rotation nests
        // the previous file inside the new one.
        predecessor.ifPresent(handOver -> signed.append(",\"predecessor\":").append(quoted(handOver)));
        signed.append(",\"kits\":{");

        // first, and nested in the inner loop, record whether a comma is needed before the next
        // kit or entry.
        var first = true;

        for (final var kit : kits.entrySet()) {
            signed.append(first ? "" : ",").append(quoted(kit.getKey())).append(":[");
            first = false;
            var nested = true;

            for (final var entry : kit.getValue()) {
                signed.append(nested ? "" : ",")
                    .append("{\"number\":").append(entry.number())
                    .append(",\"version\":").append(quoted(entry.version()))
                    .append(",\"sha256\":").append(quoted(entry.sha256()))
                    .append(",\"file\":").append(quoted(entry.file()))
                    .append('}');
                nested = false;
            }

            signed.append(']');
        }

        signed.append("}}");

        // These exact UTF-8 bytes are what read verifies, because it takes getBytes(UTF_8) of the
        // string it parses out of "signed".
        final var signature = signer.sign(signed.toString().getBytes(StandardCharsets.UTF_8));

        // The signature is checked against the feed's own key, so a signer whose signatures don't
        // match its reported public key yields no file.
        if (!PublisherKey.verify(publicKey, signed.toString().getBytes(StandardCharsets.UTF_8), signature)) {
            throw new KitException(
                "The key didn't sign as its public half says it should, so no feed is written");
        }

        // The signed JSON is embedded as a string rather than as an object, so a reader recovers
        // the exact bytes the signature covers whatever a parser would do to whitespace or key
        // order.
        final var file = "{\n  \"signed\": " + quoted(signed.toString())
            + ",\n  \"signature\": " + quoted(Base64.getEncoder().encodeToString(signature))
            + "\n}\n";

        return file.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the signed file into a folder, atomically, so a reader never
     * sees half of one.
     */
    public void write(Path folder, Signer signer) {
        // Signing happens first, so a signing failure leaves the folder untouched.
        final var bytes = signedBy(signer);

        try {
            Files.createDirectories(folder);
            // The temporary file is created in the target folder so the move stays on one file
            // system; if an atomic move isn't possible, the IOException becomes a KitException.
            final var temp = Files.createTempFile(folder, "feed", ".tmp");

            try {
                Files.write(temp, bytes);
                Files.move(
                    temp,
                    folder.resolve(FILE),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                );
            } finally {
                // A successful move leaves no temporary file, so this only removes one left behind
                // when writing or moving failed.
                Files.deleteIfExists(temp);
            }
        } catch (final IOException failure) {
            throw new KitException(
                "The feed couldn't be written to " + folder + ": " + failure.getMessage(), failure);
        }
    }

    /**
     * The feed in a folder, if there is one.
     */
    public static Optional<KitFeed> read(Path folder) {
        final var file = folder.resolve(FILE);

        // A missing file, or a path that isn't a regular file, means no feed; a file that is
        // present but can't be read throws.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }

        try {
            // The size is checked before the file is loaded; read(byte[]) checks it again.
            if (Files.size(file) > MAX_BYTES) {
                throw new KitException("The feed at " + file + " is over 1 MiB");
            }

            return Optional.of(read(Files.readAllBytes(file)));
        } catch (final IOException failure) {
            throw new KitException("The feed at " + file + " couldn't be read: " + failure.getMessage(), failure);
        }
    }

    /**
     * Reads a feed from its file's bytes. The signature is checked over the signed text's exact
     * bytes, under the key the signed part carries, before any other field is trusted. A
     * {@code predecessor} is read in turn, and must name this feed's key as its successor.
     */
    public static KitFeed read(byte[] file) {
        if (file.length > MAX_BYTES) {
            throw new KitException("The feed is over 1 MiB");
        }

        // The text is parsed as YAML, which also reads JSON; anything that doesn't parse to a map
        // throws here.
        final var outer = object(new String(file, StandardCharsets.UTF_8), "The feed");

        // Both values must be strings: "signed" holds the inner JSON as text, not as a nested
        // object.
        if (
            !(outer.get("signed") instanceof String signed) || !(outer.get("signature") instanceof String signature)
        ) {
            throw new KitException("The feed has no signed part or no signature");
        }

        final var inner = object(signed, "The feed's signed part");
        // Base64 that can't be decoded becomes an empty array, so a bad key reaches verify instead
        // of throwing here.
        final var publicKey = base64(inner.get("key"));

        // This only shows that the feed is signed by the key it carries. Whether that key is the
        // publisher's is decided by callers such as KitFetch.first and take.
        if (!PublisherKey.verify(
            publicKey,
            signed.getBytes(StandardCharsets.UTF_8),
            base64(signature)
        )) {
            throw new KitException("The feed isn't signed by the key it carries");
        }

        // The parser gives small whole numbers as Integer, so only a bare 1 passes; "1" as a
        // string or 1.0 fails.
        if (!Integer.valueOf(FORMAT).equals(inner.get("format"))) {
            throw new KitException(
                "The feed is of a format this version doesn't read: " + inner.get("format")
            );
        }

        if (!(inner.get("publisher") instanceof String publisher) || !PUBLISHER_NAME.matcher(publisher).matches()) {
            throw new KitException("The feed's publisher has a name that can't be read");
        }

        // Number accepts whatever integer type the parser produced; a serial of 0, as empty()
        // produces, is refused.
        if (!(inner.get("serial") instanceof Number serial) || serial.longValue() < 1) {
            throw new KitException("The feed has no serial number");
        }

        Optional<byte[]> successor = Optional.empty();

        // An absent successor and an explicit null both mean none.
        if (inner.get("successor") != null) {
            final var nextKey = base64(inner.get("successor"));
            // The decoded key must be exactly 32 bytes; base64 that can't be decoded becomes an
            // empty array and fails here too.
            if (nextKey.length != 32) {
                throw new KitException("The feed names a successor that isn't a key");
            }
            successor = Optional.of(nextKey);
        }

        final var kits = new TreeMap<String, List<Entry>>();

        // kits must be a map, though an empty one is accepted.
        if (!(inner.get("kits") instanceof Map<?, ?> listed)) {
            throw new KitException("The feed lists no kits");
        }

        for (final var kit : listed.entrySet()) {
            // String.valueOf turns a key that isn't a string, such as a number, into text, which
            // then has to pass isValidName.
            final var name = String.valueOf(kit.getKey());

            if (!KitStore.isValidName(name) || !(kit.getValue() instanceof List<?> packages)) {
                throw new KitException("The feed lists a kit that can't be read: " + name);
            }

            final var entries = new ArrayList<Entry>();
            // HashSet.add returns false for a number already seen, so a kit that lists one number
            // twice is refused.
            final var numbers = new HashSet<Integer>();

            for (final var each : packages) {
                // Requiring an Integer means a number too large for an int, parsed as Long, fails.
                // The file name must equal the one computed from this kit and number, not merely
                // be a plausible name.
                if (
                    !(each instanceof Map<?, ?> entry)
                        || !(entry.get("number") instanceof Integer number) || number < 1 || !numbers.add(number)
                        || !(entry.get("version") instanceof String version) || !VERSION.matcher(version).matches()
                        || !(entry.get("sha256") instanceof String sha256) || !HASH.matcher(sha256).matches()
                        || !(entry.get("file") instanceof String fileName)
                        || !fileName.equals(KitPackage.fileName(name, number))
                ) {
                    throw new KitException("The feed lists a package of " + name + " that can't be read");
                }

                // Entries are collected in file order; the constructor sorts them.
                entries.add(new Entry(number, version, sha256, fileName));
            }

            kits.put(name, entries);
        }

        Optional<String> predecessor = Optional.empty();

        if (inner.get("predecessor") != null) {
            if (!(inner.get("predecessor") instanceof String handOver)) {
                throw new KitException("The feed carries a predecessor that can't be read");
            }
            final KitFeed before;
            try {
                // The predecessor is read in full: its signature, every field, and its own
                // predecessor, recursively.
                before = read(handOver.getBytes(StandardCharsets.UTF_8));
            } catch (final KitException failure) {
                throw new KitException(
                    "The feed carries a predecessor that can't be used: " + failure.getMessage(), failure);
            }

            // The earlier key must have signed a feed naming exactly this feed's key as its
            // successor; otherwise the embedded feed is refused.
            if (before.successor.isEmpty() || !Arrays.equals(before.successor.get(), publicKey)) {
                throw new KitException(
                    "The feed carries a predecessor that doesn't name its key the successor");
            }

            // The exact text is kept, so signedBy can embed it again byte for byte.
            predecessor = Optional.of(handOver);
        }

        // The kits pass through the constructor, which sorts them and makes them unmodifiable.
        return new KitFeed(publisher, publicKey, serial.longValue(), kits, successor, predecessor);
    }

    static Map<?, ?> object(String json, String what) {
        try {
            // SafeConstructor builds only standard YAML types such as maps, lists, strings and
            // numbers.
            if (new Yaml(new SafeConstructor(new LoaderOptions())).load(json) instanceof Map<?, ?> map) {
                return map;
            }
        } catch (final YAMLException ignored) {
        }

        // A parse error and a value that isn't a map both end in this same message, prefixed with
        // what was being read.
        throw new KitException(what + " can't be read");
    }

    private static byte[] base64(Object text) {
        try {
            // Text that isn't valid base64 gives an empty array rather than throwing, so each
            // caller checks the length or lets verification refuse it.
            return Base64.getDecoder().decode(String.valueOf(text));
        } catch (final IllegalArgumentException ignored) {
            return new byte[0];
        }
    }

    /**
     * The text as a JSON string literal, with quotes, backslashes, control characters and line
     * separators escaped.
     */
    static String quoted(String text) {
        // Example: the text a"b followed by a newline becomes "a\"b\n", with its quotes.
        final var out = new StringBuilder("\"");

        for (final var c : text.toCharArray()) {
            switch (c) {
                case '"', '\\' -> out.append('\\').append(c);
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (c < ' ' || c == 0x7f || c == 0x85 || c == 0x2028 || c == 0x2029) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }

        return out.append('"').toString();
    }

    @Override
    public boolean equals(Object other) {
        // Optional<byte[]>.equals would compare the arrays by identity, so the successors are
        // unwrapped and compared by content with Arrays.equals.
        return other instanceof final KitFeed feed
            && publisher.equals(feed.publisher)
            && Arrays.equals(publicKey, feed.publicKey)
            && serial == feed.serial
            && kits.equals(feed.kits)
            && Arrays.equals(successor.orElse(null), feed.successor.orElse(null))
            && predecessor.equals(feed.predecessor);
    }

    @Override
    public int hashCode() {
        // Only a subset of the fields equals compares is hashed, so equal feeds still hash alike;
        // feeds that differ only in successor or predecessor collide.
        return Objects.hash(publisher, Arrays.hashCode(publicKey), serial, kits);
    }

}
