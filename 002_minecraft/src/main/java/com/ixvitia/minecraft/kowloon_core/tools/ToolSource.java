/*
 * Lists tool definitions and calls tools by name; each answer is a result map completed later,
 * with a refusal returned as a result, not an exception.
 */
package com.ixvitia.minecraft.kowloon_core.tools;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/// A set of tools that can be listed and called.
public interface ToolSource {
    List<Map<String, Object>> tools();

    /// Calls a tool by name.
    ///
    /// A refusal is a result rather than an exception.
    CompletionStage<Map<String, Object>> call(String name,
                                                          Map<String, Object> arguments);

    /// Registers a listener for changes; null when there are none to hear.
    default Runnable changes(Consumer<Map<String, Object>> changes) {
        // Sources with no changes to report keep this default.
        return null;
    }
}
