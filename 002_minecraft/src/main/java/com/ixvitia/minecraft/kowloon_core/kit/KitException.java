/*
 * The unchecked error for a kit, feed, package or key that can't be read, written or trusted. Its
 * message is meant for the player or operator as it stands.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

/** A kit, package, feed or key problem, with a message fit to show. */
public class KitException extends RuntimeException {

    public KitException(String message) {
        super(message);
    }

    public KitException(String message, Throwable cause) {
        super(message, cause);
    }
}
