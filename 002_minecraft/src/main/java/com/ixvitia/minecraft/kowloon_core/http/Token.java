/*
 * Keeps a shared secret in a file and answers whether an offered string matches it. load reads the
 * file, or creates a fresh random hex secret when the file lacks one long enough, and must run
 * before is. The secret is held as UTF-8 bytes and compared with MessageDigest.isEqual.
 */
package com.ixvitia.minecraft.kowloon_core.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The bearer token a server serves behind, read from the {@code token} file in the server's folder
 * and invented on first run. The comparison is constant-time.
 */
public final class Token {

    public static final String FILE = "token";

    private static final int BYTES = 32;

    private final byte[] secret;

    private Token(String secret) {
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the folder's token, inventing a new random one when the file is absent or holds fewer
     * than {@code 2 * BYTES} characters. A new token's file is made owner-only where the file system
     * allows it.
     */
    public static Token load(Path folder) throws IOException {
        var file = folder.resolve(FILE);
        // Stripping drops the newline that load writes; a missing file or a folder named token
        // both give an empty string.
        var held = Files.isRegularFile(file) ? Files.readString(file).strip() : "";
        // 32 random bytes hex-encode to 64 characters. Anything shorter, including empty, is
        // replaced, while a longer value is kept as it is.
        if (held.length() < 2 * BYTES) {
            var random = new byte[BYTES];
            new SecureRandom().nextBytes(random);
            held = HexFormat.of().formatHex(random);
            Files.createDirectories(folder);
            // createFile fails on an existing file, so the old one is removed to let the new file
            // get its permissions.
            Files.deleteIfExists(file);
            try {
                Files.createFile(file,
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            } catch (UnsupportedOperationException posix) {
                Files.createFile(file);
            }
            Files.writeString(file, held + "\n");
        }
        return new Token(held);
    }

    /** Whether the offered token is this one; false when none was offered. */
    public boolean is(String offered) {
        // isEqual does not stop at the first differing byte; a null offer fails before any bytes
        // are made.
        return offered != null && MessageDigest.isEqual(secret, offered.getBytes(StandardCharsets.UTF_8));
    }
}
