/*
 * Turns a list of routes and the tools they run into a nested map of string keys, lists and maps
 * that reads as an OpenAPI 3.1 document once written as JSON. document indexes the tools by name,
 * lets operations find or make each path item, and fills it with one operation per route built by
 * operation, which draws parameters and body fields from the tool's input schema. The helpers
 * content, refusal, streamed and pictured build the repeated response fragments. Every map comes
 * from map, so each is an insertion-ordered LinkedHashMap that later steps can still add to.
 */
package com.ixvitia.minecraft.kowloon_api;

import com.ixvitia.minecraft.kowloon_core.http.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the server's OpenAPI document from the routes and the installed plugins' tools: each route
 * a path and an operation, each operation described by the tool it runs and that tool's input
 * schema. The document itself is described under {@value PATH}.
 */
final class OpenApi {

    /** Where the document is offered, below the version path. */
    static final String PATH = "/openapi.json";

    /**
     * The media type used by every JSON request body, JSON parameter and JSON response that
     * content builds.
     */
    private static final String JSON = "application/json";

    /**
     * Only static members are used, so no instance is ever made.
     */
    private OpenApi() {
    }

    /**
     * The document: the routes and the document's own route under the version path, and the
     * fragments the routes reuse. Each operation is described by the tool of that name in
     * {@code tools}, if there is one; {@code version} is the version given in the document's info.
     */
    static Map<String, Object> document(List<ApiRoute> routes, Tools tools, String version) {
        // Tools are keyed by name so each route can find its tool; if two tools share a name, the
        // later one in the list is kept.
        Map<String, Tools.Tool> offered = new LinkedHashMap<>();
        for (Tools.Tool tool : tools.list()) {
            offered.put(tool.name(), tool);
        }
        Map<String, Object> paths = new LinkedHashMap<>();
        for (ApiRoute route : routes) {
            // Method names are lower-cased because OpenAPI path items key operations as "get",
            // "post" and so on. A later route with the same path and method replaces an earlier
            // one.
            operations(paths, route.path()).put(route.method().toLowerCase(Locale.ROOT),
                    operation(route, offered.get(route.tool())));
        }
        // Added after the routes, so the document's own GET entry replaces any route that has the
        // same path and method.
        operations(paths, PATH).put("get", map(
                "operationId", "getOpenapi",
                "summary", "This description of the API.",
                "responses", map(
                        "200", map("description", "An OpenAPI document.", "content", content(map("type", "object"))),
                        "401", refusal("The request carried no token, or not this plugin's."),
                        "403", refusal("The request came from a page on another site."))));

        // The top-level security entry applies the bearer scheme to every operation, the
        // document's own route included, since no operation overrides it.
        return map(
                "openapi", "3.1.0",
                "info", map("title", "KowloonAPI", "version", version,
                        "description", "Reads and changes a tileset's templates and weights on a server running "
                                + "KowloonMaker. Each route runs one of the maker's tools, on this machine only. Every route needs the "
                                + "plugin's token as a bearer credential."),
                "paths", paths,
                "components", map(
                        "securitySchemes", map("token", map("type", "http", "scheme", "bearer",
                                "description", "The token in the file 'token' in the plugin's folder.")),
                        "schemas", map("Refusal", map(
                                "type", "object",
                                "description", "Why a request wasn't done.",
                                "properties", map(
                                        "error", map("type", "string", "description", "Why, in the words the tool or the API has for it."),
                                        "reason", map("type", "string",
                                                "enum", List.of("bad_request", "not_found", "not_loaded", "refused", "too_many"),
                                                "description", "Why, in a word.")),
                                "required", List.of("error", "reason")),
                        "Running", map(
                                "type", "object",
                                "description", "Work that wasn't done in time and is still running on the server.",
                                "properties", map(
                                        "done", map("type", "boolean", "enum", List.of(false)),
                                        "message", map("type", "string")),
                                "required", List.of("done", "message")))),
                "security", List.of(map("token", List.of())));
    }

    /** The path item for a route's path under the version path, made on first use. */
    private static Map<String, Object> operations(Map<String, Object> paths, String route) {
        // Every path gets the "/api/v1" prefix. The cast holds because each path item is created
        // here as a LinkedHashMap.
        return (Map<String, Object>) paths.computeIfAbsent("/api/v1" + route, path -> new LinkedHashMap<>());
    }

    /** The operation of one route, and the tool it runs described. */
    private static Map<String, Object> operation(ApiRoute route, Tools.Tool tool) {
        // With no tool, or a schema whose "properties" isn't a map, this is empty, and each
        // parameter then falls back to a plain string schema.
        Map<?, ?> properties = tool != null && tool.inputSchema().get("properties") instanceof Map<?, ?> map ? map : Map.of();
        List<?> needed = tool != null && tool.inputSchema().get("required") instanceof List<?> list ? list : List.of();

        List<Object> parameters = new ArrayList<>();
        for (String name : route.named()) {
            // Path parameters are always marked required, and query parameters never are, whatever
            // the tool's own "required" list says.
            parameters.add(parameter(name, "path", true, properties.get(name)));
        }
        for (String name : route.query()) {
            parameters.add(parameter(name, "query", false, properties.get(name)));
        }

        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("operationId", id(route));
        operation.put("summary", route.summary());
        operation.put("description", "Runs the tool " + route.tool() + " of " + route.plugin() + "."
                + (tool == null ? "" : " " + tool.description()));
        if (!parameters.isEmpty()) {
            operation.put("parameters", parameters);
        }
        // A request body is described only when the route names body fields.
        if (!route.body().isEmpty()) {
            Map<String, Object> fields = new LinkedHashMap<>();
            List<String> required = new ArrayList<>();
            for (String name : route.body()) {
                // A field the tool gives no schema for gets an empty schema, which allows any
                // value.
                fields.put(name, properties.get(name) instanceof Map<?, ?> schema ? schema : map());
                if (needed.contains(name)) {
                    required.add(name);
                }
            }
            // additionalProperties false limits the body to the fields the route names, even if
            // the tool's schema has more.
            Map<String, Object> schema = map("type", "object", "properties", fields, "additionalProperties", false);
            if (!required.isEmpty()) {
                schema.put("required", required);
            }
            // The body as a whole is marked required only when at least one of its fields is
            // required.
            operation.put("requestBody", map("required", !required.isEmpty(), "content", content(schema)));
        }
        operation.put("responses", map(
                "200", route.events() ? streamed()
                        : route.picture() ? pictured(route)
                        : map("description", "What the tool gave.", "content", content(map("type", "object"))),
                "202", map("description", "Not done within a minute, and still running on the server.",
                        "content", content(map("$ref", "#/components/schemas/Running"))),
                "400", refusal("The request doesn't fit the route: no tool was run."),
                "401", refusal("The request carried no token, or not this plugin's."),
                "403", refusal("The request came from a page on another site."),
                "404", refusal("What's named isn't there, or " + route.plugin() + " isn't installed."),
                "409", refusal("The tileset's maker world isn't loaded."),
                "422", refusal("The tool refused, and says why.")));
        if (route.events()) {
            // The cast holds because map builds the responses as a LinkedHashMap. For a stream the
            // description is replaced outright, so the tool's own description is dropped.
            Map<String, Object> responses = (Map<String, Object>) operation.get("responses");
            responses.put("503", refusal("As many streams are open as the server allows."));
            operation.put("description", "Stays open. Before it does, it runs the tool " + route.tool() + " of " + route.plugin()
                    + ", which refuses a tileset that isn't there or whose maker world isn't loaded. Then each change is an event: "
                    + "a line 'data: ' and a JSON object with its 'kind' (open, settings, templates, blocks, biomes, sealevel, saved, building or "
                    + "closed), its 'tileset', and for a change to one template its 'template' and where it stands as 'at'. An event never carries "
                    + "the changed values: read them through the other routes. The first event is 'open'; 'closed' is the last, when the maker world "
                    + "unloads. A comment line comes at least every 30 seconds. At most 8 streams are open at once.");
        }
        return operation;
    }

    /** One parameter: the schema the tool describes the field by, whatever place it is sent in. */
    private static Map<String, Object> parameter(String name, String in, boolean required, Object property) {
        // A property that isn't a map, including a missing one, becomes a plain string schema.
        Map<?, ?> schema = property instanceof Map<?, ?> given ? given : map("type", "string");
        Map<String, Object> parameter = map("name", name, "in", in, "required", required);
        // The tool's description for the field is also set on the parameter itself.
        if (schema.get("description") != null) {
            parameter.put("description", schema.get("description"));
        }
        // Object and array values go under "content" as JSON rather than under "schema", so a
        // client sends them as serialized JSON instead of using a style-based encoding.
        if ("object".equals(schema.get("type")) || "array".equals(schema.get("type"))) {
            parameter.put("content", content(schema));
        } else {
            parameter.put("schema", schema);
        }
        return parameter;
    }

    /** The success answer of a stream: server-sent events, however long the connection stays. */
    private static Map<String, Object> streamed() {
        // The stream's body is described only as a string, since events arrive as text lines.
        return map("description", "Server-sent events, for as long as the answer is held open.",
                "content", map("text/event-stream", map("schema", map("type", "string"))));
    }

    /** The success answer that carries the picture the tool made, and its result's head fields. */
    private static Map<String, Object> pictured(ApiRoute route) {
        Map<String, Object> headers = new LinkedHashMap<>();
        // The headers keep the order of the route's fields, and each header's name comes from
        // ApiRoute.header.
        for (String field : route.headers()) {
            headers.put(ApiRoute.header(field), map("description", "The '" + field + "' of the tool's result.",
                    "schema", map("type", "string")));
        }
        return map("description", "The picture the tool made, as a PNG.", "headers", headers,
                "content", map("image/png", map("schema", map("type", "string", "format", "binary"))));
    }

    private static Map<String, Object> content(Object schema) {
        // Wraps a schema as the application/json content of a body or parameter.
        return map(JSON, map("schema", schema));
    }

    private static Map<String, Object> refusal(String description) {
        // Each refusal response points to the shared Refusal schema defined under components.
        return map("description", description, "content", content(map("$ref", "#/components/schemas/Refusal")));
    }

    /** The route's operation id: its method and its path's words in one word, kept as written. */
    static String id(ApiRoute route) {
        // For example, method "POST" with parts "tilesets" and "{name}" gives "postTilesetsName".
        // Only the first letter of each word is raised; the rest is kept as written.
        StringBuilder id = new StringBuilder(route.method().toLowerCase(Locale.ROOT));
        for (String part : ApiRoute.parts(route.path())) {
            String word = part.replace("{", "").replace("}", "");
            // Parts that are empty or only braces add nothing, which also keeps charAt(0) from
            // failing.
            if (!word.isEmpty()) {
                id.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return id.toString();
    }

    /** A JSON object, helped along: the keys in the order they are written. */
    private static Map<String, Object> map(Object... keysAndValues) {
        // A mutable LinkedHashMap is returned so callers can add keys later, such as "required" on
        // a body schema or "503" on a stream's responses.
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments are read as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that isn't a String throws ClassCastException.
        // A repeated key keeps its first position but takes the later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
