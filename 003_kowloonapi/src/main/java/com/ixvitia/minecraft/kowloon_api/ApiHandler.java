/*
 * Turns HTTP requests under the API's base path into tool calls, and turns the tools' answers into
 * HTTP replies. handle splits and decodes the path and serves the OpenAPI document itself.
 * Otherwise it picks the first route that matches both path and method and looks up that route's
 * tool by name. It builds one argument map from the path, then the query, then the body, checks
 * the map with SchemaCheck and calls the tool. The result decides the reply: JSON, a PNG with
 * headers, a stream of server-sent events, a 202 for unfinished work, or a refusal whose status
 * comes from the result's reason.
 */
package com.ixvitia.minecraft.kowloon_api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.ixvitia.minecraft.kowloon_core.http.HttpListener;
import com.ixvitia.minecraft.kowloon_core.http.SchemaCheck;
import com.ixvitia.minecraft.kowloon_core.http.Tools;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.nio.charset.StandardCharsets.UTF_8;

/// The HTTP face of KowloonAPI: answers the routes under [ApiService#BASE] by calling the tools
/// behind them.
final class ApiHandler implements HttpListener.Handler {

    /// The tools behind the routes.
    private final Tools tools;

    /// The routes by which the tools are reached, in the order they are matched.
    private final List<ApiRoute> routes;

    /// The plugin's version, given in the OpenAPI document.
    private final String version;

    /// The path prefix every route of this handler is served under.
    static final String GUARDED = "/api/";

    /// The reason given when as many event streams are open as the listener allows.
    static final String TOO_MANY = "too_many";

    /// The kind of change after which an event stream is closed.
    static final String CLOSED = "closed";

    /// Reads bodies and query values and writes answers. Nulls are kept.
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .serializeNulls()
            .create();

    /// @param tools   The tools the routes call.
    /// @param routes  The routes by which those tools are reached.
    /// @param version The plugin's version.
    ApiHandler(Tools tools, List<ApiRoute> routes, String version) {
        this.tools = tools;
        // An unmodifiable copy, so a later change to the caller's list can't change the order in
        // which routes are matched.
        this.routes = List.copyOf(routes);
        this.version = version;
    }

    /// The routes, in the order they are matched.
    ///
    /// @return The routes, each with the tool it calls.
    List<ApiRoute> routes() {
        return routes;
    }

    /// How this handler is served: under [#GUARDED], once for GET and once for each other method
    /// a route uses.
    ///
    /// @return The listener's routes to this handler.
    List<HttpListener.Route> listening() {
        // GET is added even if no route uses it, because the OpenAPI document is served by GET.
        // With ApiRoutes.all() the fifteen entries reduce to GET, POST and PATCH after distinct(),
        // giving three listener routes.
        var methods = new ArrayList<String>();
        methods.add("GET");
        for (var route : routes) methods.add(route.method());
        return methods.stream().distinct()
                .map(method -> HttpListener.Route.under(method, GUARDED, this))
                .toList();
    }

    /// A JSON refusal.
    ///
    /// @param status The HTTP status.
    /// @param reason The reason, as a client reads it.
    /// @param why    What went wrong, in words.
    /// @return The refusal.
    static HttpListener.Reply refusal(int status, String reason, String why) {
        // The refusal body is a JSON object with an error field holding the words and a reason
        // field holding the short code a client can test.
        var refusal = GSON.toJson(ToolKit.map(
                "error", why,
                "reason", reason));
        return HttpListener.Reply.json(status, refusal);
    }

    /// A 400 refusal.
    ///
    /// @param why What went wrong, in words.
    /// @return The refusal.
    private static HttpListener.Reply bad(String why) {
        return refusal(HTTP_BAD_REQUEST, "bad_request", why);
    }

    /// Answers a request: finds its route, gathers the arguments from the path, the query and the
    /// body, checks them against the tool's schema and calls the tool.
    @Override
    public HttpListener.Reply handle(HttpListener.Request request) {
        // The listener sends everything under /api/ here, but only paths under /api/v1/ are
        // answered. So /api/v2/x, or /api/v1 without its trailing slash, gets a 404.
        if (!request.rawPath().startsWith(ApiService.BASE + "/"))
            return refusal(
                    HTTP_NOT_FOUND, "not_found",
                    "There's no route " + request.path() + "."
            );

        List<String> parts;
        // Each part is decoded after splitting, so an encoded slash (%2F) stays inside its part
        // rather than starting a new one. A bad escape such as %zz makes URLDecoder throw
        // IllegalArgumentException, which is answered with a 400.
        try {
            // A '+' in the path is kept as a plus rather than read as a space.
            parts = ApiRoute
                    .parts(request.rawPath().substring(ApiService.BASE.length()))
                    .stream()
                    .map(part -> URLDecoder.decode(part.replace("+", "%2B"), UTF_8))
                    .toList();
        } catch (IllegalArgumentException oops) {
            return bad("The path isn't one that can be read: " + oops.getMessage());
        }

        // The OpenAPI document is served ahead of the routes.
        if (parts.equals(ApiRoute.parts("/openapi.json"))) {
            // Any other method on this path gets a 405 whose Allow header names only GET.
            if (!request.method().equals("GET"))
                return HttpListener.Reply.empty(405).with("Allow", "GET");
            // The document is built anew on each request, from the routes and from the tools
            // offered at that moment.
            return HttpListener.Reply.json(200, GSON.toJson(OpenApi.document(routes, tools, version)));
        }

        // The first route that matches the path and the method, and every method the path allows.
        ApiRoute route = null;
        // For the chosen route this holds the path arguments; query() and body() later add to the
        // same map.
        Map<String, Object> arguments = null;
        var allowed = new ArrayList<String>();
        // Example: for /tilesets/a/templates/b, both the GET and the PATCH route match, so allowed
        // becomes [GET, PATCH]. A GET request takes the first GET route and its arguments
        // {tileset=a, template=b}. Later matches with the same method are passed over, so list
        // order decides between them.
        for (var each : routes) {
            var matched = each.matched(parts);
            if (matched != null) {
                if (!allowed.contains(each.method())) allowed.add(each.method());
                if (route == null && each.method().equals(request.method())) {
                    route = each;
                    arguments = matched;
                }
            }
        }
        if (allowed.isEmpty())
            return refusal(
                    HTTP_NOT_FOUND, "not_found",
                    "There's no route " + request.path() + "."
            );
        // The path exists, but not for this method. Allow lists the matching routes' methods in
        // route order, for example "GET, PATCH".
        if (route == null)
            return HttpListener.Reply.empty(405).with("Allow", String.join(", ", allowed));

        // The route's tool is looked up on each request, since its plugin may not be enabled.
        Tools.Tool tool = null;
        // The scan doesn't stop at a match, so if two tools share a name, the last one listed is
        // used.
        for (var offered : tools.list())
            if (offered.name().equals(route.tool())) tool = offered;
        if (tool == null)
            return refusal(
                    HTTP_NOT_FOUND, "not_found",
                    route.plugin() + " isn't installed and enabled on this server," +
                            " and this route is answered by it."
            );

        // A schema without a properties map gives an empty map, so every query value is then kept
        // as a string.
        final var properties = tool.inputSchema().get("properties") instanceof Map<?, ?> schema
                ? schema
                : Map.of();
        // The body is read only when the query had no fault, so the first fault found is the one
        // reported.
        var warning = query(route, request.query(), properties, arguments);
        if (warning == null) warning = body(route, request.body(), arguments);
        if (warning != null) return bad(warning);
        // The full argument map, path arguments included, is checked against the tool's whole
        // input schema. All problems found are joined into one 400 message.
        var problems = SchemaCheck.problems(tool.inputSchema(), arguments);
        if (!problems.isEmpty()) return bad(String.join(" ", problems));

        var result = tools.call(tool.name(), arguments);
        if (!result.error()) {
            // The tool is called before any stream opens, so a tileset the tool refuses gets a
            // refusal instead of a stream. events is checked before picture, so a route marked as
            // both is streamed.
            if (route.events()) return events(arguments.get("tileset"));

            if (route.picture()) return picture(route, result);

            return HttpListener.Reply.json(200, GSON.toJson(result.structured()));
        }

        // Work that isn't done yet is answered 202.
        if (Boolean.FALSE.equals(result.structured().get("done")))
            return HttpListener.Reply.json(
                    202,
                    GSON.toJson(ToolKit.map(
                            "done", false,
                            "message", result.text()
                    ))
            );
        // Boolean.FALSE.equals matches only a done field that is exactly false. A missing or null
        // done falls through to here.
        var reason = result.structured().get("reason");
        // Example: reason "not_found" gives 404 and "not_loaded" gives 409. Any other reason,
        // including none at all, gives 422.
        var status = "not_found".equals(reason) ? HTTP_NOT_FOUND
                : "not_loaded".equals(reason) ? 409
                : 422;
        // At 404 and 409 the tool's own reason goes back to the client; at 422 the client reads
        // "refused". In every case the tool's text becomes the error.
        return refusal(status, status == 422 ? "refused" : (String) reason, result.text());
    }

    /// A stream of server-sent events carrying one tileset's changes, closed after a change of kind
    /// [#CLOSED].
    ///
    /// @param tileset The tileset whose changes are sent.
    /// @return The stream, or a 503 when as many streams are open as the listener allows.
    private HttpListener.Reply events(final Object tileset) {
        // The 503 refusal is built before the stream and handed to the listener, which answers
        // with it instead of opening a stream when no more are allowed.
        var full = refusal(
                503, TOO_MANY,
                "As many streams of changes are open as this server allows (8)."
                        + " Close one, or read the routes again when you need to."
        );
        return HttpListener.Reply.events(full, stream -> {
            // The open event is sent before the subscription, so it is the first event on every
            // stream and names the tileset.
            stream.send(event(ToolKit.map(
                    "kind", "open",
                    "tileset", tileset
            )));
            // Only this tileset's changes are sent; listening stops when the stream is closed.
            final var off = tools.changes(change -> {
                // The tileset is the decoded path argument, compared with equals. A change for any
                // other tileset is dropped before anything is sent.
                if (!Objects.equals(change.get("tileset"), tileset)) return;
                stream.send(event(change));
                // The closing change is sent before the stream is closed, so the client receives
                // it.
                if (CLOSED.equals(change.get("kind"))) stream.close();
            });
            // This can only be registered after changes has returned the value that stops
            // listening.
            stream.whenClosed(off);
        });
    }

    /// A change as a server-sent event: a data line of JSON, then the blank line that ends it.
    ///
    /// @param change The change.
    /// @return The event's text.
    static String event(Map<String, Object> change) {
        // GSON writes compact JSON and escapes newlines inside strings, so a whole change fits on
        // one data line. The two newlines end the event.
        return "data: " + GSON.toJson(change) + "\n\n";
    }

    /// The PNG a picture route answers with, with the route's listed fields as headers.
    ///
    /// @param route  The route answered.
    /// @param result The tool's answer.
    /// @return The picture as an answer.
    private static HttpListener.Reply picture(ApiRoute route, Tools.Result result) {
        // A picture route whose tool gives no picture throws IllegalStateException instead of
        // answering with an empty image.
        if (result.picture() == null)
            throw new IllegalStateException(
                    route.tool() + " gave no picture for "
                            + route.path() + ".");
        var reply = HttpListener.Reply.bytes(200, ApiRoute.PNG, result.picture());
        // Only values that are safe in a header are copied.
        for (var field : route.headers()) {
            // A field absent from the structured answer reads as null, and null passes none of the
            // tests below, so it gets no header.
            var value = result.structured().get(field);
            // && binds tighter than ||, so the pattern applies only to strings. Numbers and
            // booleans always pass; a string passes only if it is made of letters, digits, '_',
            // '.' and '-'. Example: a width of 256 gives X-Kowloon-Width: 256, while a string
            // containing a space is left out.
            if (value instanceof Number
                    || value instanceof Boolean
                    || value instanceof String word
                    && word.matches("[A-Za-z0-9_.-]+"))
                reply = reply.with(ApiRoute.header(field), String.valueOf(value));
        }
        return reply;
    }

    /// Puts the query's fields into the arguments, each read as the type the tool's schema gives it.
    ///
    /// @param route      The route, for the fields its query may give.
    /// @param query      The query, without its '?', or none.
    /// @param properties The properties of the tool's input schema.
    /// @param arguments  The arguments the fields go into.
    /// @return What is wrong with the query, or null.
    private static String query(
            ApiRoute route,
            String query,
            Map<?, ?> properties,
            Map<String, Object> arguments) {
        // A missing or empty query adds nothing and is not a fault.
        if (query == null || query.isEmpty()) return null;
        for (var field : query.split("&")) {
            // Empty fields, such as those from "a=1&&b=2" or a trailing '&', are skipped.
            if (field.isEmpty()) continue;
            // Split before decoding, so an encoded '&' or '=' stays part of the name or value.
            String name;
            String value;
            try {
                // Unlike the path, the query is form-decoded as given, so a '+' here becomes a
                // space. A field without '=' has an empty value: "turns" alone gives turns="".
                var equals = field.indexOf('=');
                name = URLDecoder.decode(equals < 0 ? field : field.substring(0, equals), UTF_8);
                value = equals < 0 ? "" : URLDecoder.decode(field.substring(equals + 1), UTF_8);
            } catch (IllegalArgumentException oops) {
                return "The query isn't one that can be read: " + oops.getMessage();
            }
            // The message lists the names the route does take; for a route that takes none, the
            // list is left off.
            if (!route.query().contains(name))
                return "This route takes no '" + name + "' in its query."
                        + taken("Its query may give", route.query());
            // The map already holds the path arguments, so this refuses a query name that repeats
            // a path argument as well as a name given twice in the query.
            if (arguments.containsKey(name))
                return "'" + name + "' is given twice.";

            // The field's type from the tool's schema; where several are allowed, the value picks one.
            final var property = properties.get(name);
            // A name with no schema entry has no type. String.valueOf(null) is "null", which the
            // switch sends to its default, so the value stays a string.
            final var schema = property instanceof Map<?, ?> kind ? kind : Map.<Object, Object>of();
            Object type = schema.get("type");
            // A list of types, such as ["integer", "string"], is reduced to one type by how the
            // value looks; see queryType.
            if (type instanceof List<?> alternatives) {
                type = queryType(alternatives, value);
            }
            try {
                // Example: with type integer, "at=12" puts the Long 12, while "at=" or "at=x"
                // throws NumberFormatException and is reported below. A boolean accepts only the
                // exact lowercase words true and false.
                Object parsed = switch (String.valueOf(type)) {
                    case "integer" -> Long.parseLong(value);
                    case "number" -> Double.parseDouble(value);
                    case "boolean" -> {
                        if (value.equals("true") || value.equals("false")) yield value.equals("true");
                        else throw new NumberFormatException();
                    }
                    // Object and array values go through the same GSON, so whole numbers inside
                    // them become Long.
                    case "object", "array" -> GSON.fromJson(value, Object.class);
                    default -> value;
                };
                arguments.put(name, parsed);
            } catch (NumberFormatException | JsonParseException oops) {
                // Object and array parse failures fall to the default and are described as not
                // being JSON.
                var like = switch (String.valueOf(type)) {
                    case "integer" -> "a whole number";
                    case "number" -> "a number";
                    case "boolean" -> "true or false";
                    default -> "JSON";
                };
                return "'" + name + "' in the query is '" + value + "', which isn't " + like + ".";
            }
        }
        return null;
    }

    /// Which of a field's allowed types a query value is read as, by how the value looks.
    ///
    /// @param types The types the schema allows.
    /// @param text  The value, as given in the query.
    /// @return The type to read it as; "string" where no other fits.
    private static String queryType(List<?> types, String text) {
        // The pattern is an optional minus followed by digits, so "12" and "-3" fit but "1.5" and
        // "1e3" don't. Example: with ["integer", "string"], "12" is read as integer and "abc" as
        // string. With only "number" allowed, "12" is read as the Double 12.0.
        if ((types.contains("integer") || types.contains("number")) && text.matches("-?\\d+"))
            return types.contains("integer") ? "integer" : "number";
        // A value with a fraction or an exponent, such as "1.5" or "1e3", is read as a number
        // where number is allowed.
        if (types.contains("number") && text.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"))
            return "number";
        // Only the first character is checked; a value that starts like an array or object but
        // isn't valid JSON fails later when parsed.
        if (types.contains("array") && text.startsWith("[")) return "array";
        if (types.contains("object") && text.startsWith("{")) return "object";
        if (types.contains("boolean") && (text.equals("true") || text.equals("false"))) return "boolean";
        return "string";
    }

    /// Puts the body's fields into the arguments, as they stand.
    ///
    /// @param route     The route, for the fields its body may give.
    /// @param body      The body, or none.
    /// @param arguments The arguments the fields go into.
    /// @return What is wrong with the body, or null.
    private static String body(
            ApiRoute route,
            String body,
            Map<String, Object> arguments
    ) {
        // A route with no body fields accepts only a missing or blank body.
        if (route.body().isEmpty())
            return body == null || body.isBlank()
                    ? null
                    : "This route takes no body.";
        // A route that takes a body still accepts none; the schema check then decides whether any
        // field was required.
        if (body == null || body.isBlank()) return null;
        final Object told;
        try {
            // LONG_OR_DOUBLE reads 3 as a Long and 3.5 as a Double, where Gson would otherwise
            // read every number as a Double.
            told = GSON.fromJson(body, Object.class);
        } catch (JsonParseException oops) {
            return "The body isn't JSON: " + oops.getMessage();
        }
        // A top-level array, string or number, or the literal null, is not a Map, so it is
        // refused.
        if (!(told instanceof Map<?, ?> fields))
            return "The body must be a JSON object.";
        for (var field : fields.entrySet()) {
            final var name = String.valueOf(field.getKey());
            if (!route.body().contains(name))
                return "This route takes no '" + name + "' in its body."
                        + taken("Its body may give", route.body());
            // Values go in as GSON read them: maps, lists, strings, Longs, Doubles, booleans or
            // null.
            arguments.put(name, field.getValue());
        }
        return null;
    }

    /// A sentence listing the names allowed, or nothing where there are none.
    private static String taken(String lead, List<String> names) {
        // Example: taken("Its query may give", [at, view]) gives " Its query may give: at, view.",
        // whose leading space separates it from the sentence before.
        return names.isEmpty() ? "" : " " + lead + ": " + String.join(", ", names) + ".";
    }
}
