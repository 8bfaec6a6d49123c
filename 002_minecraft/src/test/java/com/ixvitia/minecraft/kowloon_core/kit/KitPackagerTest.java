/*
 * Publishing a kit: a package is signed and listed in the feed, a package whose files were
 * changed is refused, and a key handed to its successor goes on publishing into the same feed.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks kit publishing inside a temporary directory, starting from a kit folder that holds only
 * kit.yml. The first test signs a package with a key that has been saved and read back, checks the
 * package and the feed file beside it, then hands publishing to a successor key. The second test
 * edits a file inside a finished package and expects the check to refuse it.
 */
class KitPackagerTest {

    /**
     * JUnit fills this with a new empty directory for each test, so feeds and packages from one
     * test never reach the other.
     */
    @TempDir
    Path root;

    @Test
    void packagesSignsAndHandsOver() throws Exception {
        var kit = Files.createDirectories(root.resolve("alley"));
        Files.writeString(kit.resolve("kit.yml"), "name: alley\n");
        var into = root.resolve("kit.packages");
        var key = PublisherKey.generate();
        key.write(root.resolve("publisher.key.pem"));
        // The rest of the test signs with the key as read back from the PEM file, so both the
        // write and the read are covered.
        key = PublisherKey.read(root.resolve("publisher.key.pem"));

        // This is the first package published into a folder with no feed yet, so it gets number 1,
        // and the feed it returns must equal the one read back from that folder.
        var first = KitPackager.next(kit, "abc123", "Me", key, into);
        assertEquals(1, first.number());
        var checked = KitPackage.check(first.file());
        assertEquals("alley", checked.kit());
        assertEquals(first.feed(), KitFeed.read(into).orElseThrow());
        assertEquals(PublisherKey.id(key.publicKey()), first.feed().publisherId());

        var next = PublisherKey.generate();
        // The old key names the new public key as its successor in this feed, and only then does
        // the new key publish package number 2.
        KitPackager.nameSuccessor(into, key, next.publicKey());
        var second = KitPackager.next(kit, "abc124", null, next, into);
        assertEquals(2, second.number());
        assertTrue(second.feed().succeeds(key.publicKey()));
        // A stranger's key can't publish into this feed.
        assertThrows(KitException.class, () -> KitPackager.next(kit, "abc125", null, PublisherKey.generate(), into));
    }

    @Test
    void refusesAPackageWhoseFilesChanged() throws Exception {
        var kit = Files.createDirectories(root.resolve("alley"));
        Files.writeString(kit.resolve("kit.yml"), "name: alley\n");
        // This package gets its own folder and a throwaway key, because this test needs nothing
        // but the package file.
        var made = KitPackager.next(kit, "v1", "Me", PublisherKey.generate(), root.resolve("out"));
        // Opening the package as a zip file system lets kit.yml be overwritten in place, and
        // closing it writes the change back into the archive.
        try (var zip = FileSystems.newFileSystem(URI.create("jar:" + made.file().toUri()), Map.of());
             OutputStream out = Files.newOutputStream(zip.getPath("kit.yml"))) {
            out.write("name: other\n".getBytes());
        }
        assertThrows(KitException.class, () -> KitPackage.check(made.file()));
        assertTrue(KitPackage.isPackageName(made.file().getFileName().toString()));
        // A name that climbs out of the folder, such as ../feed.json, fails the package-name rule.
        assertTrue(!KitPackage.isPackageName("../feed.json"));
    }
}
