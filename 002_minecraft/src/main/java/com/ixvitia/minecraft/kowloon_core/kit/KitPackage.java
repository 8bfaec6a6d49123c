/*
 * A kit package: a zip of a kit's folder as the store keeps it, plus one entry, `package.json`,
 * that names the kit, the package number, the kit version and the publisher's key, lists the
 * SHA-256 of every other entry, and is signed by that key the way a feed is ({"signed": text,
 * "signature": base64}). `check` trusts a file only when the signature holds, every listed entry
 * has its hash, no entry is unlisted, and the file carries the name its kit and number give.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/** Names and checks kit packages. */
public final class KitPackage {

    /** The signed entry inside a package. */
    static final String SIGNED = "package.json";

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}\\.[1-9][0-9]{0,8}\\.zip");

    private KitPackage() {
    }

    /** What a checked package holds: its kit, number, version and publisher's key, and where it is. */
    public record Checked(String kit, int number, String version, byte[] publicKey, Path file) {
    }

    /** The file name of a kit's package with this number. */
    public static String fileName(String kit, int number) {
        return kit + "." + number + ".zip";
    }

    /** Whether a name can be a package's file name; nothing else is fetched beside a feed. */
    public static boolean isPackageName(String file) {
        return file != null && NAME.matcher(file).matches();
    }

    /** Reads and checks a package file; refuses one whose contents aren't what its signature says. */
    public static Checked check(Path file) {
        var name = file.getFileName().toString();
        try (var zip = new ZipFile(file.toFile())) {
            var signedEntry = zip.getEntry(SIGNED);
            if (signedEntry == null) throw new KitException("The package " + name + " isn't signed");
            var outer = KitFeed.object(read(zip.getInputStream(signedEntry)), "The package " + name);
            if (!(outer.get("signed") instanceof String signed) || !(outer.get("signature") instanceof String signature))
                throw new KitException("The package " + name + " has no signed part or no signature");
            var inner = KitFeed.object(signed, "The package " + name + "'s signed part");
            byte[] key = decode(inner.get("key"));
            if (!PublisherKey.verify(key, signed.getBytes(StandardCharsets.UTF_8), decode(signature)))
                throw new KitException("The package " + name + " isn't signed by the key it carries");
            if (!(inner.get("kit") instanceof String kit) || !(inner.get("number") instanceof Integer number)
                    || !(inner.get("version") instanceof String version) || !(inner.get("files") instanceof Map<?, ?> files))
                throw new KitException("The package " + name + " can't be read");
            if (!name.equals(fileName(kit, number)))
                throw new KitException("The package " + name + " holds package " + number + " of " + kit);
            Map<String, String> found = new HashMap<>();
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().equals(SIGNED)) continue;
                found.put(entry.getName(), HexFormat.of().formatHex(
                        PublisherKey.sha256(zip.getInputStream(entry).readAllBytes())));
            }
            if (!found.equals(files))
                throw new KitException("The package " + name + " doesn't hold the files its signature lists");
            return new Checked(kit, number, version, key, file);
        } catch (IOException e) {
            throw new KitException("The package " + name + " can't be read: " + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] decode(Object text) {
        try {
            return text instanceof String s ? Base64.getDecoder().decode(s) : new byte[0];
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
