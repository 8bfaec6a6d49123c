/*
 * The web app bundled in the plugin's jar, if there is one: the files under web/ on the plugin's
 * class path, with web/index.html marking it as present. listening gives the route that serves
 * those files by GET under the root, without the token, since a page asks for the token itself.
 */
package com.ixvitia.minecraft.kowloon_api;

import com.ixvitia.minecraft.kowloon_core.http.HttpListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/// The bundled web app, served beside the API.
final class WebApp {

    /// The folder on the class path the app's files lie in.
    private static final String FOLDER = "web/";

    /// Content types by file ending; anything else goes out as bytes.
    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8",
            "js", "text/javascript; charset=utf-8",
            "css", "text/css; charset=utf-8",
            "json", "application/json",
            "svg", "image/svg+xml",
            "png", "image/png");

    /// Whether the jar holds an app.
    private final boolean present;

    private WebApp(boolean present) {
        this.present = present;
    }

    /// The app bundled in this plugin's jar.
    ///
    /// @return The app, present or not.
    static WebApp bundled() {
        return new WebApp(WebApp.class.getClassLoader().getResource(FOLDER + "index.html") != null);
    }

    /// @return Whether there is an app to serve.
    boolean present() {
        return present;
    }

    /// The route serving the app's files: "/" gives index.html, a missing file a 404.
    ///
    /// @return The route.
    HttpListener.Route listening() {
        return HttpListener.Route.under("GET", "/", request -> {
            var name = request.path().equals("/") ? "index.html" : request.path().substring(1);
            try (InputStream in = WebApp.class.getClassLoader().getResourceAsStream(FOLDER + name)) {
                if (in == null) return HttpListener.Reply.empty(404);
                var ending = name.substring(name.lastIndexOf('.') + 1);
                return HttpListener.Reply.bytes(200,
                        TYPES.getOrDefault(ending, "application/octet-stream"), in.readAllBytes());
            } catch (IOException oops) {
                return HttpListener.Reply.empty(500);
            }
        }).withoutToken();
    }
}
