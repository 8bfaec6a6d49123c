/*
 * Something that signs with a publisher's Ed25519 key: a key kept in a file (PublisherKey) or one
 * held by an SSH agent (AgentSigner). Public keys are the raw 32 bytes.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

/** Signs payloads with one Ed25519 key. */
public interface Signer {

    /** The raw 32-byte public key. */
    byte[] publicKey();

    /** The 64-byte Ed25519 signature of the payload. */
    byte[] sign(byte[] payload);
}
