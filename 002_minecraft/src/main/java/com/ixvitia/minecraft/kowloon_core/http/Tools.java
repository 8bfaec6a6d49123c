/*
 * Defines the contract between an embedded tool server and whatever supplies its tools. list gives
 * the catalogue, each entry with an input schema, and call runs one tool by name and returns a
 * Result. changes optionally pushes updates to a listener until the returned Runnable is run.
 */
package com.ixvitia.minecraft.kowloon_core.http;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What an embedded tool server offers, and how one call to it resolves.
 */
public interface Tools {

    /** One entry in the list a client sees: {@code name} is what is called, {@code description} what it does. */
    record Tool(String name, String description, Map<String, Object> inputSchema) {}

    /**
     * The outcome of one call: {@code text} and {@code structured} carry the same information in different shapes.
     *
     * <p>{@code picture} is set by a tool that renders a view, such as a screenshot; it is null otherwise.
     */
    record Result(boolean error, Map<String, Object> structured, String text, byte[] picture) {

        /** A result without a picture. */
        public Result(boolean error, Map<String, Object> structured, String text) {
            // A null picture is the value that means no rendered view.
            this(error, structured, text, null);
        }

        /** A call that was refused, with the reason as both the error and the text. */
        public static Result refused(String reason) {
            // The reason is stored under "error" in the structured map and repeated as the text,
            // so a client reading either shape sees it.
            return new Result(true, Map.of("error", reason), reason);
        }
    }

    /** Every tool this server offers. */
    List<Tool> list();

    /** Runs one tool by name with the given arguments. */
    Result call(String name, Map<String, Object> arguments);

    /**
     * Starts reporting changes to {@code listener}; the returned action stops it.
     *
     * <p>The default reports nothing, and its returned action does nothing.
     */
    default Runnable changes(Consumer<Map<String, Object>> listener) {
        // Returning a no-op rather than null lets callers always run the stop action.
        return () -> {};
    }
}
