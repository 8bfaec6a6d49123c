/*
 * Describes one API route as an immutable record and matches decoded request paths against it.
 * Routes are built with of() and then refined by the with and as methods, each of which returns a
 * new record with one part replaced. parts splits route paths and request paths the same way, so
 * matched can compare them part by part and collect the values of the braced parts. header turns
 * the name of an answer field into the name of the header it is sent under.
 */
package com.ixvitia.minecraft.kowloon_api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// A route of the API: a method and a path, and the tool that answers it.
///
/// A path part in braces, such as `{tileset}`, is an argument named by what is between them.
///
/// @param method  The request's method.
/// @param path    The path, under the API's base.
/// @param tool    The name of the tool that answers it.
/// @param plugin  The name of the plugin that provides the tool.
/// @param query   The arguments the query may give.
/// @param body    The arguments the body may give.
/// @param summary The route's summary, for the OpenAPI document.
/// @param picture Whether the answer is the tool's picture as a PNG rather than JSON.
/// @param headers The fields of the tool's answer copied into headers of a picture.
/// @param events  Whether the answer is a stream of server-sent events rather than JSON.
record ApiRoute(
        String method,
        String path,
        String tool,
        String plugin,
        List<String> query,
        List<String> body,
        String summary,
        boolean picture,
        List<String> headers,
        boolean events
) {

    /**
     * The copies are unmodifiable, so a route shared by the handler and the OpenAPI document can't
     * change. List.copyOf also refuses null elements.
     */
    ApiRoute {
        query = List.copyOf(query);
        body = List.copyOf(body);
        headers = List.copyOf(headers);
    }

    /// A route answered with JSON, taking only its path's arguments.
    ///
    /// @param method      The request's method.
    /// @param path        The path.
    /// @param tool        The name of the tool that answers it.
    /// @param plugin      The name of the plugin that provides the tool.
    /// @param summary The route's summary.
    /// @return The route.
    static ApiRoute of(
            final String method,
            final String path,
            final String tool,
            final String plugin,
            final String summary
    ) {
        // A route built here answers with JSON, takes no query or body fields and copies no
        // headers.
        return new ApiRoute(method, path, tool, plugin, List.of(), List.of(), summary, false, List.of(), false);
    }

    /// This route, taking these arguments in its query.
    ///
    /// @param arguments The arguments' names.
    /// @return The route.
    ApiRoute withQuery(String... arguments) {
        // Each call replaces the list rather than adding to it, so withQuery("a").withQuery("b")
        // takes only b.
        return new ApiRoute(method, path, tool, plugin, List.of(arguments), body, summary, picture, headers, events);
    }

    /// This route, taking these arguments in its body.
    ///
    /// @param arguments The arguments' names.
    /// @return The route.
    ApiRoute withBody(final String... arguments) {
        return new ApiRoute(method, path, tool, plugin, query, List.of(arguments), summary, picture, headers, events);
    }

    /// This route, answered with a PNG, with these fields of the tool's answer as headers.
    ///
    /// @param fields The fields' names.
    /// @return The route.
    ApiRoute asPicture(String... fields) {
        return new ApiRoute(method, path, tool, plugin, query, body, summary, true, List.of(fields), events);
    }

    /// This route, answered with a stream of server-sent events.
    ///
    /// @return The route.
    ApiRoute asEvents() {
        return new ApiRoute(method, path,tool, plugin, query, body, summary, picture, headers, true);
    }

    /// The start of every header made from a field.
    static final String HEADER = "X-Kowloon-";

    /// The content type of a picture.
    static final String PNG = "image/png";

    /// The header a field is given in.
    ///
    /// @param field The field's name, in camel case.
    /// @return The header's name.
    static String header(final String field) {
        // Consecutive capitals each get their own hyphen: "tileSize" gives X-Kowloon-Tile-Size,
        // while "pngURL" gives X-Kowloon-Png-U-R-L. An empty field gives just X-Kowloon-.
        var name = new StringBuilder(HEADER);
        // The first letter is made upper case, and a hyphen goes before each upper-case letter,
        // so 'pixelsPerBlock' becomes 'X-Kowloon-Pixels-Per-Block'.
        for (int i = 0; i < field.length(); i++) {
            var letter = field.charAt(i);
            if (i == 0) name.append(Character.toUpperCase(letter));
            else if (Character.isUpperCase(letter)) name.append('-').append(letter);
            else name.append(letter);
        }

        return name.toString();
    }

    /// The names of the path's arguments.
    ///
    /// @return The names, in the order they stand in the path.
    List<String> named() {
        var names = new ArrayList<String>();
        for (var part : parts(path)) {
            // For /tilesets/{tileset}/templates/{template} this gives [tileset, template], without
            // the braces.
            if (argument(part)) names.add(part.substring(1, part.length() - 1));
        }
        return names;
    }

    /// Matches a request's path against this route's.
    ///
    /// @param path The request's path, in decoded parts.
    /// @return The path's arguments by name, or null if the path doesn't match.
    Map<String, Object> matched(final List<String> path) {
        var parts = parts(this.path);
        // Paths with different part counts never match. A trailing slash adds an empty last part,
        // so a path ending in '/' misses.
        if (parts.size() != path.size()) return null;
        var arguments = new LinkedHashMap<String, Object>();
        for (int i = 0; i < parts.size(); i++) {
            var part = parts.get(i);
            if (argument(part)) {
                // An empty value for an argument doesn't match, so /tilesets//status fails rather
                // than giving an empty tileset.
                if (path.get(i).isEmpty()) return null;
                // Example: the route /tilesets/{tileset}/status and the parts [tilesets, a,
                // status] give {tileset=a}. Literal parts are compared exactly, case included.
                arguments.put(part.substring(1, part.length() - 1), path.get(i));
            } else if (!part.equals(path.get(i))) return null;
        }
        return arguments;
    }

    /// Whether a path part is an argument.
    ///
    /// @param part The part.
    /// @return `true` if it is in braces.
    private static boolean argument(final String part) {
        return part.startsWith("{") && part.endsWith("}");
    }

    /// A path's parts, split at each '/', empty ones kept.
    ///
    /// @param path The path, starting with '/'.
    /// @return The parts.
    static List<String> parts(final String path) {
        // substring(1) drops the first character, so the path must start with '/'. The limit of -1
        // keeps trailing empty parts, so "/a/" gives [a, ""] and "/" gives [""].
        return List.of(path.substring(1).split("/", -1));
    }

}
