/*
 * Parses the unsigned public index of feeds into entries that have been checked and cleaned. read
 * checks the size, the top-level shape and the format, each of which fails the whole index. Each
 * listed item then becomes an Entry or adds one to skipped, so one bad item doesn't drop the rest.
 * The URL of each accepted entry goes through KitFetch.feedUrl, its id is lowercased, and its
 * texts pass through plain.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * The public list of publishers' feeds, naming the feeds a player can follow without knowing
 * their addresses. An entry is the feed's URL, its publisher's {@linkplain PublisherKey#id id},
 * the name the publisher gave, and what they say they publish. The index isn't signed, so
 * everything in it is checked before it's used: the name and the about are bounded and stripped
 * of control characters and the chat formatting sign, and the address is
 * {@linkplain KitFetch#feedUrl a feed's}.
 */
public record KitIndex(List<Entry> feeds, int skipped) {

    /**
     * Where the index is kept.
     */
    public static final URI PROJECT = URI.create("https://index.example/kowloon/kits/index.json");

    /**
     * The biggest index read.
     */
    public static final int MAX_BYTES = 1024 * 1024;

    /**
     * The only format value read accepts.
     */
    private static final int FORMAT = 1;
    /**
     * The limit for the about text; names are limited to 64 characters where read calls plain.
     */
    private static final int MAX_ABOUT = 200;
    /**
     * Exactly 12 lowercase hex digits, matched after lowercasing, so an id given in uppercase is
     * accepted.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{12}");

    /**
     * One index entry: a feed's address, the id its key carries, and what the publisher said
     * about themself, already bounded and plain.
     */
    public record Entry(URI url, String id, String name, String about) {

    }

    public KitIndex {
        // List.copyOf makes the list unmodifiable and throws on a null element.
        feeds = List.copyOf(feeds);
    }

    /**
     * The index in a file's bytes. An entry that can't be read is skipped and counted rather
     * than failing the whole list; a file without the top-level shape and format isn't an index
     * at all.
     */
    public static KitIndex read(byte[] file) {
        if (file.length > MAX_BYTES) {
            throw new KitException("The index is over 1 MiB");
        }

        Object read;

        try {
            read = new Yaml(new SafeConstructor(new LoaderOptions()))
                .load(new String(file, StandardCharsets.UTF_8));
        } catch (final YAMLException ignored) {
            // A parse failure becomes null, which then fails the shape check with its message.
            read = null;
        }

        if (
            !(read instanceof Map<?, ?> index) || !(index.get("feeds") instanceof List<?> listed)
        ) {
            throw new KitException("The index can't be read: it isn't an object with a list of feeds");
        }

        // The format is checked only after the shape, so a file that isn't a map reports the shape
        // error.
        if (!Integer.valueOf(FORMAT).equals(index.get("format"))) {
            throw new KitException(
                "The index is of a format this version doesn't read: " + index.get("format"));
        }

        final var feeds = new ArrayList<Entry>();
        var skipped = 0;

        for (final var each : listed) {
            // Any KitException in this block counts as one skip, including a refusal from feedUrl.
            try {
                if (
                    !(each instanceof Map<?, ?> entry) || !(entry.get("url") instanceof String url)
                        || !(entry.get("id") instanceof String id) || !(entry.get("name") instanceof String name)
                ) {
                    throw new KitException("not a feed");
                }

                final var named = plain(name, 64);
                // A missing about, or one that isn't a string, becomes empty; it doesn't cause a
                // skip.
                final var about = entry.get("about") instanceof String said ? plain(said, MAX_ABOUT) : "";

                // A name that is empty after cleaning, for example one made only of control
                // characters, is skipped.
                if (!ID.matcher(id.toLowerCase(Locale.ROOT)).matches() || named.isEmpty()) {
                    throw new KitException("not a feed");
                }

                feeds.add(new Entry(KitFetch.feedUrl(url), id.toLowerCase(Locale.ROOT), named, about));
            } catch (final KitException ignored) {
                skipped++;
            }
        }

        return new KitIndex(feeds, skipped);
    }

    /**
     * Replaces control characters, line separators and the chat formatting sign with spaces, and
     * shortens the text to at most {@code most} characters, ending in an ellipsis when cut.
     */
    private static String plain(String text, int most) {
        // Each run of these characters becomes a single space before stripping. Example: with a
        // limit of 64, a 70-character line keeps its first 63 characters, drops trailing spaces,
        // and ends in "…", so it is never longer than 64.
        final var line = text.replaceAll("[\\p{Cntrl}\\u2028\\u2029\\u00a7]+", " ").strip();
        return line.length() <= most ? line : line.substring(0, most - 1).stripTrailing() + "…";
    }

}
