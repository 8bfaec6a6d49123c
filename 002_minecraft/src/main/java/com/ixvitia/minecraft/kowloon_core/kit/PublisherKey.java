/*
 * A publisher's Ed25519 key pair kept in a PEM file (the private key as PKCS#8 and the public key
 * as X.509, one block each), with the helpers the feed and package code share: checking a raw
 * public key, the short id a key is shown under (the first 12 hex digits of its SHA-256), SHA-256
 * itself, and verifying a signature against a raw public key.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/** An Ed25519 key pair read from or written to a file. */
public final class PublisherKey implements Signer {

    private static final String PRIVATE = "PRIVATE KEY";
    private static final String PUBLIC = "PUBLIC KEY";

    /** The X.509 header in front of a raw Ed25519 public key. */
    private static final byte[] X509_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");

    private final PrivateKey privateKey;
    private final byte[] publicKey;

    private PublisherKey(PrivateKey privateKey, byte[] publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /** A new random key pair. */
    public static PublisherKey generate() {
        try {
            var pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            return new PublisherKey(pair.getPrivate(), raw(pair.getPublic()));
        } catch (GeneralSecurityException e) {
            throw new KitException("No Ed25519 key could be made: " + e.getMessage(), e);
        }
    }

    /** Reads a key pair that {@link #write} wrote. */
    public static PublisherKey read(Path file) {
        try {
            var text = Files.readString(file, StandardCharsets.US_ASCII);
            var factory = KeyFactory.getInstance("Ed25519");
            var privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(block(text, PRIVATE)));
            var publicKey = raw(factory.generatePublic(new X509EncodedKeySpec(block(text, PUBLIC))));
            return new PublisherKey(privateKey, publicKey);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new KitException("The publisher's key at " + file + " can't be read: " + e.getMessage(), e);
        }
    }

    /** Writes the pair as two PEM blocks, readable by the owner only where the system allows. */
    public void write(Path file) {
        var mime = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        var text = "-----BEGIN " + PRIVATE + "-----\n" + mime.encodeToString(privateKey.getEncoded())
                + "\n-----END " + PRIVATE + "-----\n-----BEGIN " + PUBLIC + "-----\n"
                + mime.encodeToString(x509(publicKey)) + "\n-----END " + PUBLIC + "-----\n";
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, text, StandardCharsets.US_ASCII);
            try {
                Files.setPosixFilePermissions(file, java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // Not a POSIX file system.
            }
        } catch (IOException e) {
            throw new KitException("The publisher's key couldn't be written to " + file + ": " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] publicKey() {
        return publicKey.clone();
    }

    @Override
    public byte[] sign(byte[] payload) {
        try {
            var signature = Signature.getInstance("Ed25519");
            signature.initSign(privateKey);
            signature.update(payload);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new KitException("The publisher's key couldn't sign: " + e.getMessage(), e);
        }
    }

    /** Refuses anything but a raw 32-byte public key. */
    public static void requirePublic(byte[] key) {
        if (key == null || key.length != 32) {
            throw new KitException("That isn't a publisher's key: a key has 32 bytes");
        }
    }

    /** The id a key is shown and followed under: 12 lower-case hex digits. */
    public static String id(byte[] publicKey) {
        return HexFormat.of().formatHex(sha256(publicKey), 0, 6);
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the signature is the key's signature of the data; false for any malformed input. */
    public static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
        if (publicKey == null || publicKey.length != 32 || signature == null) return false;
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509(publicKey)));
            var check = Signature.getInstance("Ed25519");
            check.initVerify(key);
            check.update(data);
            return check.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] raw(PublicKey key) {
        var encoded = key.getEncoded();
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    private static byte[] x509(byte[] raw) {
        var out = Arrays.copyOf(X509_PREFIX, X509_PREFIX.length + raw.length);
        System.arraycopy(raw, 0, out, X509_PREFIX.length, raw.length);
        return out;
    }

    private static byte[] block(String pem, String type) {
        var begin = "-----BEGIN " + type + "-----";
        var start = pem.indexOf(begin);
        var end = pem.indexOf("-----END " + type + "-----");
        if (start < 0 || end < start) throw new IllegalArgumentException("no " + type + " block");
        return Base64.getMimeDecoder().decode(pem.substring(start + begin.length(), end));
    }
}
