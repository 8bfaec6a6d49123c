/*
 * Serves one JSON-RPC endpoint for MCP over HTTP POST and routes each request to one of two
 * dialects. post parses and checks the envelope, answers responses and notifications with an empty
 * 202, and sends initialize to its own handshake. It then picks legacy or modern handling from the
 * version in params._meta and the MCP-Protocol-Version header. Both dialects list and call tools
 * through the shared Tools instance, and call checks arguments against the tool's schema before
 * invoking it. Every outgoing message is built by reply or error with the same Gson, which keeps
 * nulls and does no HTML escaping.
 */
package com.ixvitia.minecraft.kowloon_mcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.ixvitia.minecraft.kowloon_core.http.HttpListener;
import com.ixvitia.minecraft.kowloon_core.http.SchemaCheck;
import com.ixvitia.minecraft.kowloon_core.http.Tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One MCP endpoint. A request names its protocol version in {@code
 * params._meta["io.modelcontextprotocol/protocolVersion"]} or in the MCP-Protocol-Version header,
 * or names none and is served by an earlier protocol.
 */
final class McpProtocol implements HttpListener.Endpoint {

    /**
     * The one version the modern path accepts; LEGACY holds the versions that the handshake and
     * the legacy path know, and initialize falls back to LEGACY's first entry for any other
     * version.
     */
    static final String MODERN = "2026-07-28";
    static final List<String> LEGACY = List.of("2025-11-25", "2025-06-18", "2025-03-26");

    /**
     * The first four are the standard JSON-RPC codes; the last two are the codes this endpoint
     * uses for headers that disagree with the body and for a protocol version it doesn't speak.
     */
    static final int PARSE_ERROR = -32700;
    static final int INVALID_REQUEST = -32600;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;
    static final int HEADER_MISMATCH = -32020;
    static final int UNSUPPORTED_VERSION = -32022;

    private static final String META = "_meta";
    private static final String VERSION_KEY = "io.modelcontextprotocol/protocolVersion";
    private static final String CAPABILITIES_KEY = "io.modelcontextprotocol/clientCapabilities";
    private static final String SERVER_KEY = "io.modelcontextprotocol/serverInfo";
    /**
     * How long, in milliseconds, a client may cache the discover and tools/list results, sent as
     * ttlMs with cacheScope private.
     */
    private static final int LIST_TTL_MS = 60_000;

    /**
     * LONG_OR_DOUBLE parses argument numbers as Long when they are integral and as Double
     * otherwise, so a tool reading 5 gets a Long rather than Gson's default Double. serializeNulls
     * keeps null values, such as an absent structuredContent, in the output as explicit nulls.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .serializeNulls()
            .create();

    private final String name;
    private final String version;
    private final Tools tools;

    McpProtocol(String name, String version, Tools tools) {
        this.name = name;
        this.version = version;
        this.tools = tools;
    }

    /**
     * Builds a fresh list on each call, with the modern version first and then the legacy ones,
     * for unsupported's error data and for the discover result.
     */
    private List<String> supported() {
        List<String> supported = new ArrayList<>(List.of(MODERN));
        supported.addAll(LEGACY);
        return supported;
    }

    private Map<String, Object> serverInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", name);
        info.put("version", version);
        return info;
    }

    /**
     * Wraps a success result as a JSON-RPC 2.0 response; the LinkedHashMap keeps jsonrpc, id and
     * result in that order in the JSON.
     */
    private static HttpListener.Reply reply(int status, JsonElement id, Map<String, Object> result) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("jsonrpc", "2.0");
        message.put("id", id);
        message.put("result", result);
        return HttpListener.Reply.json(status, GSON.toJson(message));
    }

    /**
     * The id is left out when null, which is how callers signal that the request's id couldn't be
     * read. data is added only when given, as unsupported does with its supported and requested
     * entries.
     */
    private static HttpListener.Reply error(int status, JsonElement id, int code,
                                            String message, Map<String, Object> data) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        if (data != null) error.put("data", data);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        if (id != null) response.put("id", id);
        response.put("error", error);
        return HttpListener.Reply.json(status, GSON.toJson(response));
    }

    /** Answers a version this endpoint doesn't speak, listing the ones it does. */
    private HttpListener.Reply unsupported(JsonElement id, String requested) {
        return error(400, id, UNSUPPORTED_VERSION, "Unsupported protocol version",
                Map.of("supported", supported(), "requested", requested));
    }

    @Override
    public HttpListener.Reply post(Map<String, String> headers, String body) {
        JsonObject message;
        try {
            // Malformed text throws JsonParseException and is answered as a parse error. A batch
            // array or a bare value parses but is refused as an invalid request, because only
            // single object messages are served.
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) {
                return error(400, null, INVALID_REQUEST,
                        "The body must be one JSON-RPC message, an object.", null);
            }
            message = parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            return error(400, null, PARSE_ERROR,
                    "The body isn't JSON: " + e.getMessage(), null);
        }

        // A message without a method that carries a result or an error is a response and needs no reply.
        JsonElement id = message.get("id");
        // Only a primitive method passes; a numeric or boolean method gets through this check and
        // is read in its string form below.
        if (!message.has("method") || !message.get("method").isJsonPrimitive()) {
            if (message.has("result") || message.has("error")) return HttpListener.Reply.empty(202);
            // The id is echoed back only when it is a string or a number; otherwise the error
            // omits it.
            return error(400, usable(id) ? id : null, INVALID_REQUEST,
                    "A message needs a 'method'.", null);
        }

        String method = message.get("method").getAsString();
        if (message.has("params") && !message.get("params").isJsonObject()) {
            return error(400, usable(id) ? id : null, INVALID_PARAMS,
                    "'params' must be an object.", null);
        }
        // A missing params becomes an empty object, so the lookups below need no null checks. A
        // _meta that isn't an object is treated as empty rather than refused.
        JsonObject params = message.has("params") ? message.getAsJsonObject("params") : new JsonObject();
        JsonObject meta = params.has(META) && params.get(META).isJsonObject()
                ? params.getAsJsonObject(META) : new JsonObject();

        // Header keys are looked up in lower case, here and in modern, so the headers map must
        // arrive keyed that way.
        String header = headers.get("mcp-protocol-version");
        String declared = meta.has(VERSION_KEY) && meta.get(VERSION_KEY).isJsonPrimitive()
                ? meta.get(VERSION_KEY).getAsString() : null;

        // A notification carries no id and gets no reply.
        if (id == null) return HttpListener.Reply.empty(202);
        // An explicit "id": null is a JsonNull rather than a Java null, so it reaches this check
        // and is refused, as a boolean, object or array id is.
        if (!usable(id)) {
            return error(400, null, INVALID_REQUEST,
                    "A request's 'id' must be a string or a number.", null);
        }

        // The handshake, and any request left to the earlier protocol, may not carry the version.
        // A request that names the new version, in the body or the header, is the new protocol's.
        if (method.equals("initialize")) return initialize(id, params);
        // Examples: with no version in the body and a legacy header or no header, the request goes
        // to legacy. A header naming an unknown version is answered as unsupported. A body
        // version, or the modern header alone, goes to modern, which then demands that both are
        // present and agree.
        if (declared == null && !MODERN.equals(header)) {
            if (header != null && !LEGACY.contains(header)) return unsupported(id, header);
            return legacy(id, method, params);
        }

        return modern(id, method, params, meta, declared, headers);
    }

    /**
     * Only strings and numbers are usable ids; null, booleans, objects and arrays are not.
     */
    private static boolean usable(JsonElement id) {
        return id != null && id.isJsonPrimitive()
                && (id.getAsJsonPrimitive().isString() || id.getAsJsonPrimitive().isNumber());
    }

    /**
     * Negotiates only among the legacy versions: a known one is echoed back, and anything else,
     * including the modern version, gets LEGACY's first entry. A missing version is answered as a
     * JSON-RPC error with HTTP 200.
     */
    private HttpListener.Reply initialize(JsonElement id, JsonObject params) {
        String requested = params.has("protocolVersion")
                && params.get("protocolVersion").isJsonPrimitive()
                ? params.get("protocolVersion").getAsString() : null;
        if (requested == null) {
            return error(200, id, INVALID_PARAMS, "'initialize' needs a 'protocolVersion'.", null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("protocolVersion", LEGACY.contains(requested) ? requested : LEGACY.getFirst());
        // Advertises only the tools capability, with no options inside it.
        result.put("capabilities", Map.of("tools", Map.of()));
        result.put("serverInfo", serverInfo());
        return reply(200, id, result);
    }

    /** Serves a request of an earlier protocol version. */
    private HttpListener.Reply legacy(JsonElement id, String method, JsonObject params) {
        // Legacy errors, including an unknown method, travel with HTTP 200, while the modern path
        // answers an unknown method with 404.
        return switch (method) {
            case "ping" -> reply(200, id, Map.of());
            case "tools/list" -> reply(200, id, Map.of("tools", listed()));
            case "tools/call" -> call(id, params, false);
            default -> error(200, id, METHOD_NOT_FOUND, "Method not found: " + method, null);
        };
    }

    private HttpListener.Reply modern(JsonElement id, String method, JsonObject params,
                                      JsonObject meta, String declared,
                                      Map<String, String> headers) {
        // The checks run in a fixed order: body version present, header present, the two equal,
        // the version is the modern one, client capabilities present, then the Mcp-Method header.
        // So a header and body that agree on a legacy version reach unsupported, while the modern
        // version in the header alone fails the first check.
        String header = headers.get("mcp-protocol-version");
        if (declared == null) {
            return error(400, id, INVALID_PARAMS,
                    "The request has no 'io.modelcontextprotocol/protocolVersion' in params._meta, "
                    + "which every request must carry.", null);
        }
        if (header == null) {
            return error(400, id, HEADER_MISMATCH,
                    "Header mismatch: the MCP-Protocol-Version header is missing.", null);
        }
        if (!header.equals(declared)) {
            return error(400, id, HEADER_MISMATCH,
                    "Header mismatch: MCP-Protocol-Version header value '" + header
                            + "' does not match body value '" + declared + "'", null);
        }
        if (!declared.equals(MODERN)) return unsupported(id, declared);
        if (!meta.has(CAPABILITIES_KEY) || !meta.get(CAPABILITIES_KEY).isJsonObject()) {
            return error(400, id, INVALID_PARAMS,
                    "The request has no 'io.modelcontextprotocol/clientCapabilities' in params._meta, "
                    + "which every request must carry.", null);
        }

        // The Mcp-Method header must agree with the body's method, and for a tools/call the
        // Mcp-Name header with the tool's name.
        String mirrored = headers.get("mcp-method");
        if (mirrored == null) {
            return error(400, id, HEADER_MISMATCH,
                    "Header mismatch: the Mcp-Method header is missing.", null);
        }
        if (!mirrored.equals(method)) {
            return error(400, id, HEADER_MISMATCH,
                    "Header mismatch: Mcp-Method header value '" + mirrored
                            + "' does not match body value '" + method + "'", null);
        }

        return switch (method) {
            // Discovery adds the supported versions, the tools capability and caching hints to the
            // common frame from complete().
            case "server/discover" -> {
                Map<String, Object> result = complete();
                result.put("supportedVersions", supported());
                result.put("capabilities", Map.of("tools", Map.of()));
                result.put("ttlMs", LIST_TTL_MS);
                result.put("cacheScope", "private");
                yield reply(200, id, result);
            }
            case "tools/list" -> {
                Map<String, Object> result = complete();
                result.put("tools", listed());
                result.put("ttlMs", LIST_TTL_MS);
                result.put("cacheScope", "private");
                yield reply(200, id, result);
            }
            case "tools/call" -> {
                // A missing or non-primitive name skips the Mcp-Name checks here and is refused
                // later by call.
                String called = params.has("name") && params.get("name").isJsonPrimitive()
                        ? params.get("name").getAsString() : null;
                String named = headers.get("mcp-name");
                if (called != null && named == null) {
                    yield error(400, id, HEADER_MISMATCH,
                            "Header mismatch: the Mcp-Name header is missing.", null);
                }
                // The header may carry the name base64-encoded, so it is decoded before the
                // comparison, while the error message shows the raw header value.
                if (called != null && !called.equals(decoded(named))) {
                    yield error(400, id, HEADER_MISMATCH,
                            "Header mismatch: Mcp-Name header value '" + named
                                    + "' does not match body value '" + called + "'", null);
                }
                yield call(id, params, true);
            }
            default -> error(404, id, METHOD_NOT_FOUND, "Method not found: " + method, null);
        };
    }

    /** A header value may be carried in base64, written {@code =?base64?...?=}. */
    private static String decoded(String header) {
        // The prefix is nine characters and the suffix two, so eleven is the shortest form, with
        // an empty payload. For =?base64?abcd?= the decoded part is abcd, from index 9 to length
        // minus 2.
        if (header.startsWith("=?base64?") && header.endsWith("?=") && header.length() >= 11) {
            try {
                return new String(Base64.getDecoder().decode(
                        header.substring(9, header.length() - 2)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // Not base64 after all: what it says.
            }
        }
        return header;
    }

    /**
     * Common frame of every modern result: resultType complete and the server's name and version
     * under _meta. Callers add their own fields to the mutable map it returns.
     */
    private Map<String, Object> complete() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultType", "complete");
        result.put(META, Map.of(SERVER_KEY, serverInfo()));
        return result;
    }

    /**
     * Calls tools.list() on each request, so the answer follows whatever the Tools instance
     * currently reports.
     */
    private List<Map<String, Object>> listed() {
        List<Map<String, Object>> listed = new ArrayList<>();
        for (Tools.Tool tool : tools.list()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", tool.name());
            entry.put("description", tool.description());
            entry.put("inputSchema", tool.inputSchema());
            listed.add(entry);
        }
        return listed;
    }

    /** Calls a tool, checking its arguments against its schema first, and carries the outcome
     *  in the shape the protocol version speaks. */
    private HttpListener.Reply call(JsonElement id, JsonObject params, boolean modern) {
        if (!params.has("name") || !params.get("name").isJsonPrimitive()) {
            // A malformed call gets HTTP 400 in the modern dialect and 200 in the legacy one, but
            // an unknown tool gets 200 in both.
            return error(modern ? 400 : 200, id, INVALID_PARAMS,
                    "'tools/call' needs the tool's 'name'.", null);
        }
        String called = params.get("name").getAsString();
        // The tool is found by exact name; if two tools share a name, the first one listed wins.
        Tools.Tool tool = tools.list().stream()
                .filter(candidate -> candidate.name().equals(called))
                .findFirst().orElse(null);
        if (tool == null) {
            return error(200, id, INVALID_PARAMS, "Unknown tool: " + called, null);
        }
        // An explicit null for arguments counts as none and, like an absent one, becomes an empty
        // map.
        if (params.has("arguments") && !params.get("arguments").isJsonObject()
                && !params.get("arguments").isJsonNull()) {
            return error(modern ? 400 : 200, id, INVALID_PARAMS, "'arguments' must be an object.", null);
        }
        Map<String, Object> arguments = params.has("arguments") && params.get("arguments").isJsonObject()
                ? GSON.fromJson(params.get("arguments"), new TypeToken<Map<String, Object>>() {}.getType())
                : new LinkedHashMap<>();

        // Arguments that break the tool's schema are refused before the tool is called.
        List<String> problems = SchemaCheck.problems(tool.inputSchema(), arguments);
        // A schema refusal is shaped like any other tool outcome, so the client receives it as a
        // tool result, with the problems joined by spaces as its text, rather than as a JSON-RPC
        // error.
        Tools.Result outcome = problems.isEmpty()
                ? tools.call(called, arguments)
                : Tools.Result.refused(String.join(" ", problems));

        // Legacy results start as a plain map; modern ones start from the complete() frame.
        Map<String, Object> result = modern ? complete() : new LinkedHashMap<>();
        Map<String, Object> text = new LinkedHashMap<>();
        text.put("type", "text");
        text.put("text", outcome.text());
        // The text block always comes first; a picture adds a second block, base64-encoded and
        // labelled as PNG.
        if (outcome.picture() == null) {
            result.put("content", List.of(text));
        } else {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("type", "image");
            image.put("data", java.util.Base64.getEncoder().encodeToString(outcome.picture()));
            image.put("mimeType", "image/png");
            result.put("content", List.of(text, image));
        }
        result.put("structuredContent", outcome.structured());
        // isError comes from the outcome, so a tool failure is still an HTTP 200 success response
        // at the JSON-RPC level.
        result.put("isError", outcome.error());
        return reply(200, id, result);
    }
}
