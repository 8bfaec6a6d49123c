/*
 * Makes kit packages and keeps the publisher's feed beside them. `next` zips a kit's folder as the
 * next-numbered package of that kit, signs its contents list (see KitPackage), and lists it in
 * the feed, which it starts under the publisher's name the first time. When the feed names the
 * packaging key as its successor, the feed is first handed over to that key. `nameSuccessor`
 * has the current key name the next one in the feed.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packages kits and lists them in the publisher's feed. */
public final class KitPackager {

    private KitPackager() {
    }

    /** A package made: its number, the feed that now lists it, and its file. */
    public record Packaged(int number, KitFeed feed, Path file) {
    }

    /**
     * Packages the kit folder {@code kit} as the next package of that kit into {@code into}.
     *
     * @param publisher the name to publish under, needed only when there is no feed yet
     */
    public static Packaged next(Path kit, String version, String publisher, PublisherKey key, Path into) {
        var name = kit.getFileName().toString();
        var feed = KitFeed.read(into).orElse(null);
        if (feed == null) {
            if (publisher == null) throw new KitException("A first package needs the name you publish under");
            feed = KitFeed.empty(publisher, key.publicKey());
        } else if (!Arrays.equals(feed.publicKey(), key.publicKey())) {
            if (feed.successor().isEmpty() || !Arrays.equals(feed.successor().get(), key.publicKey()))
                throw new KitException("The feed in " + into + " is another key's, " + feed.publisherId());
            try {
                feed = feed.succeededBy(key.publicKey(), Files.readAllBytes(into.resolve(KitFeed.FILE)));
            } catch (IOException e) {
                throw new KitException("The feed in " + into + " couldn't be read: " + e.getMessage(), e);
            }
        }
        int number = feed.latest(name).map(e -> e.number() + 1).orElse(1);
        var file = into.resolve(KitPackage.fileName(name, number));
        try {
            Files.createDirectories(into);
            Map<String, byte[]> files = new TreeMap<>();
            try (Stream<Path> walk = Files.walk(kit)) {
                for (Path each : walk.filter(Files::isRegularFile).toList())
                    files.put(kit.relativize(each).toString().replace('\\', '/'), Files.readAllBytes(each));
            }
            var signed = new StringBuilder("{\"format\":1,\"kit\":").append(KitFeed.quoted(name))
                    .append(",\"number\":").append(number).append(",\"version\":").append(KitFeed.quoted(version))
                    .append(",\"key\":").append(KitFeed.quoted(Base64.getEncoder().encodeToString(key.publicKey())))
                    .append(",\"files\":{");
            var first = true;
            for (var entry : files.entrySet()) {
                signed.append(first ? "" : ",").append(KitFeed.quoted(entry.getKey())).append(':')
                        .append(KitFeed.quoted(HexFormat.of().formatHex(PublisherKey.sha256(entry.getValue()))));
                first = false;
            }
            signed.append("}}");
            var text = signed.toString().getBytes(StandardCharsets.UTF_8);
            var seal = "{\"signed\":" + KitFeed.quoted(signed.toString()) + ",\"signature\":"
                    + KitFeed.quoted(Base64.getEncoder().encodeToString(key.sign(text))) + "}\n";
            try (OutputStream out = Files.newOutputStream(file); var zip = new ZipOutputStream(out)) {
                for (var entry : files.entrySet()) put(zip, entry.getKey(), entry.getValue());
                put(zip, KitPackage.SIGNED, seal.getBytes(StandardCharsets.UTF_8));
            }
            KitPackage.check(file);
            var hash = HexFormat.of().formatHex(PublisherKey.sha256(Files.readAllBytes(file)));
            feed = feed.with(name, new KitFeed.Entry(number, version, hash, file.getFileName().toString()));
            feed.write(into, key);
            return new Packaged(number, feed, file);
        } catch (IOException e) {
            throw new KitException("The package of '" + name + "' couldn't be written: " + e.getMessage(), e);
        }
    }

    /** Has the feed in {@code into}, signed by {@code current}, name {@code successor} as the next key. */
    public static void nameSuccessor(Path into, PublisherKey current, byte[] successor) {
        var feed = KitFeed.read(into).orElseThrow(() -> new KitException("There is no feed in " + into));
        feed.withSuccessor(successor).write(into, current);
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
