/*
 * Gives read access to the kit folders a mod carries and installs them into a library folder. in
 * uses a plain folder as it is, or opens the source as a zip file system that close later
 * releases. names lists subfolders holding a kit.yml under a valid name. files, digest and install
 * each resolve a kit through root, which rejects any name not in that list. install copies into a
 * staging folder, then swaps it in by renames, putting the previous kit back if the swap fails.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The kit definitions a mod ships, read from a source folder in a development run or from the
 * jar once packaged, and copied into a {@code kits} library on install.
 *
 * <p>{@link #files} is every file a kit is made of, and {@link #digest} a fingerprint of their
 * names and contents, so what shipped can be compared with what is installed one kit at a time.
 */
public final class BundledKits implements Closeable {

    public static final String FOLDER = "kits";

    private final Path kits;

    /** Non-null when the kits live in a jar this holds open. */
    private final FileSystem opened;

    private BundledKits(Path kits, FileSystem opened) {
        this.kits = kits;
        this.opened = opened;
    }

    /**
     * The kits under {@code source}: its {@code kits} folder when {@code source} is a folder,
     * otherwise the {@code /kits} folder of {@code source} opened as a jar.
     */
    public static BundledKits in(Path source) {
        // A folder source opens nothing, so close has nothing to release.
        if (Files.isDirectory(source)) return new BundledKits(source.resolve(FOLDER), null);
        try {
            // With a null class loader only installed providers are consulted, which include the
            // zip provider that reads jars.
            var jar = FileSystems.newFileSystem(source, (ClassLoader) null);
            return new BundledKits(jar.getPath("/" + FOLDER), jar);
        } catch (IOException | RuntimeException e) {
            throw new KitException("The bundled kits couldn't be read from " + source + ": " + e.getMessage(), e);
        }
    }

    /** Every kit shipped, by the name it installs under; empty when there are none. */
    public List<String> names() {
        // A source without a kits folder has no kits rather than an error.
        if (!Files.isDirectory(kits)) return List.of();
        try (var entries = Files.list(kits)) {
            return entries
                    .filter(kit -> Files.isRegularFile(kit.resolve("kit.yml")))
                    .map(BundledKits::name)
                    .filter(KitStore::isValidName).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A path's final element without the trailing separator a jar folder's name may carry. */
    private static String name(Path folder) {
        var name = folder.getFileName().toString();
        // For example, "builder/" as the jar provider names it becomes "builder".
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * Every file of one kit, relative to the kit, with the jar provider's separators read as the
     * {@code /} they are.
     */
    public List<String> files(String name) {
        var kit = root(name);
        try (var paths = Files.walk(kit)) {
            // The walk also yields folders, which are dropped. Sorting fixes an order independent
            // of the provider, which digest relies on.
            return paths.filter(Files::isRegularFile).map(file -> relative(kit, file))
                    .sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@code file} rendered relative to {@code kit}, separated by {@code /} whatever provides it. */
    private static String relative(Path kit, Path file) {
        var parts = new ArrayList<String>();
        // Iterating a Path yields each name element; joining them with / gives forms like
        // "data/loot.json" from any provider.
        for (var part : kit.relativize(file)) parts.add(name(part));
        return String.join("/", parts);
    }

    private Path root(String kit) {
        // names() lists the folder afresh each time, so a kit added or removed since is seen.
        if (!names().contains(kit)) throw new KitException(
                "There's no bundled kit '" + kit + "'. The bundled kits are: "
                        + String.join(", ", names()) + ".");
        return kits.resolve(kit);
    }

    /**
     * A fingerprint of one shipped kit's every file, walked in path order so it is the same bytes
     * however the provider listed them. 64 bits is plenty for telling two revisions of the same
     * kit apart and not for anything that must resist it.
     */
    public String digest(String name) {
        var kit = root(name);
        try {
            var hash = MessageDigest.getInstance("SHA-256");
            for (var file : files(name)) {
                hash.update(file.getBytes(StandardCharsets.UTF_8));
                // The zero byte separates name from contents, so file "a" holding "bc" and file
                // "ab" holding "c" hash differently.
                hash.update((byte) 0);
                hash.update(Files.readAllBytes(kit.resolve(file)));
            }
            // Only the first 8 digest bytes are kept, giving 16 hex characters.
            return HexFormat.of().formatHex(hash.digest(), 0, 8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every JVM has SHA-256
        }
    }

    /**
     * Copies a bundled kit into {@code into} as one of its subdirectories. An installed kit is left
     * alone unless {@code replace}, in which case its whole folder is replaced. Returns whether it
     * installed the kit.
     *
     * <p>The files are gathered in a hidden {@code .installing} sibling first and swapped in by a
     * rename, so an interrupted copy leaves the installed kit as it was.
     */
    public boolean install(String name, Path into, boolean replace) {
        var kit = root(name); // fails on a kit that isn't bundled
        var target = into.resolve(name);
        // An existing kit with replace off is left untouched and the call reports false.
        if (Files.exists(target) && !replace) return false;
        // Hidden siblings of the kit's folder: one to stage the new files, one to hold the replaced kit.
        var fresh = into.resolve("." + name + ".installing");
        var old = into.resolve("." + name + ".replaced");
        try {
            Files.createDirectories(into);
            // Leftover staging and backup folders are cleared so the copy starts empty and the
            // renames below find their targets free.
            delete(fresh); // left over from an interrupted run
            delete(old);
            for (var file : files(name)) {
                var to = fresh.resolve(file);
                Files.createDirectories(to.getParent());
                Files.copy(kit.resolve(file), to);
            }
            var replacing = Files.exists(target);
            // The installed kit is moved aside rather than deleted so it can be restored if the
            // swap fails.
            if (replacing) move(target, old);
            try {
                move(fresh, target);
            } catch (IOException | RuntimeException gone) {
                if (replacing) move(old, target); // the old kit survives a failed swap
                throw gone;
            }
            // The backup is removed only once the new kit is in place.
            delete(old);
            return true;
        } catch (IOException e) {
            // A failure while cleaning up is ignored so the original error is the one reported.
            try { delete(fresh); } catch (IOException ignored) {}
            throw new KitException(
                    "The bundled kit '" + name + "' couldn't be written to " + target + ": " + e.getMessage(), e);
        }
    }

    /** Renames within one directory, preferring an atomic move; some filesystems only move. */
    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            Files.move(from, to);
        }
    }

    private static void delete(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (var paths = Files.walk(folder)) {
            // Reverse path order puts each folder's contents before the folder, so every directory
            // is empty when deleted.
            for (var path : paths.sorted(java.util.Comparator.reverseOrder()).toList())
                Files.delete(path);
        }
    }

    @Override
    public void close() {
        // Only an instance built from a jar holds a file system to close.
        if (opened == null) return;
        try {
            opened.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
