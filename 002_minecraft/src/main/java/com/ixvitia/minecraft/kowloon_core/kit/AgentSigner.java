/*
 * Signs payloads with an Ed25519 key held in an SSH agent, speaking the agent's length-framed
 * protocol over a Unix domain socket. Each sign call opens its own connection and first lists the
 * agent's identities to confirm it holds the configured key. It then sends a sign request carrying
 * the key's wire blob and checks the reply's type and length. publicKeyOf turns a user-supplied
 * line or file path into the 32 raw bytes the constructor expects. Every failure surfaces as a
 * KitException.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * {@link Signer} over an SSH agent's Unix socket, so the private key never leaves the agent.
 *
 * <p>The agent must already hold the Ed25519 key given here, and its reply is refused unless it is
 * an Ed25519 signature of 64 bytes.
 */
public final class AgentSigner implements Signer {

    private static final String KEY_TYPE = "ssh-ed25519";

    // Message numbers of the SSH agent protocol used here.
    private static final int FAILURE = 5;
    private static final int REQUEST_IDENTITIES = 11;
    private static final int IDENTITIES_ANSWER = 12;
    private static final int SIGN_REQUEST = 13;
    private static final int SIGN_RESPONSE = 14;

    // An answer that claims to be bigger than this is refused.
    private static final int MAX_ANSWER = 256 * 1024;

    private final Path socket;

    /** Raw 32 bytes, as {@link PublisherKey} names them. */
    private final byte[] publicKey;

    public AgentSigner(Path socket, byte[] publicKey) {
        // The key is checked before it is stored and cloned so later changes to the caller's array
        // don't alter it.
        PublisherKey.requirePublic(publicKey);
        this.socket = socket;
        this.publicKey = publicKey.clone();
    }

    /**
     * Takes the key from an authorized_keys line, a .pub file's path, or a bare
     * {@code ssh-ed25519 AAAA...} line.
     */
    public static byte[] publicKeyOf(String given) {
        var text = given.strip();
        // A public key is a couple of lines; a file this big is not one.
        try {
            // Path.of throws InvalidPathException on text a path can't hold; it is ignored so the
            // text is then read as a key line itself.
            var file = Path.of(text);
            // Text containing a space is taken as a key line without touching the disk.
            if (!text.contains(" ") && Files.isRegularFile(file) && Files.size(file) < 16 * 1024)
                text = Files.readString(file).strip();
        } catch (IOException | java.nio.file.InvalidPathException ignored) {}
        // Each whitespace-separated word is tried in turn. A word that isn't base64 or isn't an
        // Ed25519 blob is skipped, so the type word, the comment and any leading authorized_keys
        // options are passed over.
        for (var word : text.split("\\s+")) {
            try {
                var blob = java.util.Base64.getDecoder().decode(word);
                var in = ByteBuffer.wrap(blob);
                var type = new String(string(in), StandardCharsets.US_ASCII);
                if (!KEY_TYPE.equals(type)) continue;
                var key = string(in);
                // A valid blob is string("ssh-ed25519") followed by string(32 key bytes), with
                // nothing after.
                if (key.length != 32 || in.hasRemaining()) continue;
                return key;
            } catch (IllegalArgumentException | java.nio.BufferUnderflowException unreadable) {
                // Not this word — try the next
            }
        }
        throw new KitException("That isn't an Ed25519 public key as SSH writes one: a line starting "
                + "'ssh-ed25519 AAAA', or a file holding it");
    }

    @Override
    public byte[] publicKey() {
        return publicKey.clone();
    }

    @Override
    public byte[] sign(byte[] payload) {
        // The blob is built once and used both to find the key among the identities and in the
        // sign request.
        var blob = blob();
        // Closing the channel after every call means no connection is shared between signatures.
        try (var agent = SocketChannel.open(java.net.StandardProtocolFamily.UNIX)) {
            agent.connect(UnixDomainSocketAddress.of(socket));

            // The agent must hold the key before it is asked to sign with it.
            var identities = ByteBuffer.wrap(ask(agent, new byte[] {REQUEST_IDENTITIES}));
            var held = false;
            // The answer is byte 12, a uint32 count, then for each key a string blob and a string
            // comment; any other first byte leaves held false.
            if (identities.get() == IDENTITIES_ANSWER)
                for (var remaining = identities.getInt(); remaining > 0; remaining--) {
                    held |= java.util.Arrays.equals(string(identities), blob);
                    string(identities); // the key's comment
                }
            if (!held) throw new KitException(
                    "The agent at " + socket + " doesn't hold the key " + PublisherKey.id(publicKey));

            // string(key blob) · string(data) · uint32(flags), with no flags set.
            var request = ByteBuffer.allocate(5 + blob.length + 4 + payload.length + 4);
            // The buffer is exactly one type byte, two length-prefixed strings and four flag
            // bytes, so array() is the whole message.
            request.put((byte) SIGN_REQUEST).putInt(blob.length).put(blob).putInt(payload.length).put(payload)
                    .putInt(0);
            var reply = ByteBuffer.wrap(ask(agent, request.array()));
            var answer = reply.get();
            if (answer == FAILURE)
                throw new KitException("The agent refused to sign with the key " + PublisherKey.id(publicKey));
            if (answer != SIGN_RESPONSE)
                throw new KitException("The agent at " + socket + " answered with something that isn't a signature");
            // The signature is itself a string wrapping string(type) and string(signature bytes).
            var signature = ByteBuffer.wrap(string(reply));
            var type = new String(string(signature), StandardCharsets.US_ASCII);
            var bytes = string(signature);
            if (!KEY_TYPE.equals(type) || bytes.length != 64)
                throw new KitException(
                        "The agent at " + socket + " answered with something that isn't an Ed25519 signature");
            return bytes;
        } catch (IOException | UnsupportedOperationException e) {
            // UnsupportedOperationException comes from opening a Unix-domain channel where the
            // platform has none.
            throw new KitException("The agent at " + socket + " can't be reached: "
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), e);
        } catch (java.nio.BufferUnderflowException | IllegalArgumentException e) {
            // A short or mislengthed answer raises these from string or from ByteBuffer.get.
            throw new KitException("The agent at " + socket + " answered with something that can't be read", e);
        }
    }

    private byte[] blob() {
        var type = KEY_TYPE.getBytes(StandardCharsets.US_ASCII);
        // SSH wire form: uint32 11, "ssh-ed25519", uint32 32, the key, making 4 + 11 + 4 + 32 = 51
        // bytes.
        return ByteBuffer.allocate(4 + type.length + 4 + publicKey.length)
                .putInt(type.length).put(type).putInt(publicKey.length).put(publicKey).array();
    }

    private static byte[] ask(SocketChannel agent, byte[] request) throws IOException {
        // Each message is framed by a big-endian uint32 length, ByteBuffer's default order; write
        // is looped because it may take only part of the buffer.
        var out = ByteBuffer.allocate(4 + request.length).putInt(request.length).put(request).flip();
        while (out.hasRemaining()) agent.write(out);
        var length = ByteBuffer.allocate(4);
        fill(agent, length);
        var size = length.flip().getInt();
        // The size is refused before anything is allocated, so an answer of zero, a negative
        // length or more than 256 KiB never becomes a buffer.
        if (size < 1 || size > MAX_ANSWER) throw new IOException("an answer of " + size + " bytes");
        var answer = ByteBuffer.allocate(size);
        fill(agent, answer);
        return answer.array();
    }

    private static void fill(SocketChannel agent, ByteBuffer buffer) throws IOException {
        // read may fill only part of the buffer, and -1 means the agent closed the socket.
        while (buffer.hasRemaining())
            if (agent.read(buffer) < 0) throw new IOException("it closed before it answered");
    }

    private static byte[] string(ByteBuffer from) {
        var length = from.getInt();
        // A negative or over-long length is raised as BufferUnderflowException so callers treat it
        // like any truncated answer.
        if (length < 0 || length > from.remaining()) throw new java.nio.BufferUnderflowException();
        var bytes = new byte[length];
        from.get(bytes);
        return bytes;
    }
}
