/*
 * Starts KowloonAPI on the stand-in server, switched on in its config, and asks it over HTTP as a
 * client does: its OpenAPI document, a route whose tool's plugin isn't there, an unknown route,
 * and a wrong token.
 */
package com.ixvitia.minecraft.kowloon_api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ApiServerTest {

    @TempDir
    static Path folder;
    static StandInServer server;
    static int port;
    static String token;

    @BeforeAll
    static void start() throws Exception {
        try (var free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.createDirectories(folder.resolve("plugins/KowloonAPI"));
        Files.writeString(folder.resolve("plugins/KowloonAPI/config.yml"), "enabled: true\nport: " + port + "\n");
        server = StandInServer.launch(folder.toFile(), ApiServerTest.class.getClassLoader());
        token = Files.readString(folder.resolve("plugins/KowloonAPI/token")).strip();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.shutdown();
    }

    private static HttpResponse<String> get(String bearer, String path) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1" + path))
                .header("Authorization", "Bearer " + bearer).GET().build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesItsOpenApiDocument() throws Exception {
        var document = get(token, "/openapi.json");
        assertEquals(200, document.statusCode(), document.body());
        assertTrue(document.body().contains("\"openapi\"") && document.body().contains("/tilesets"), document.body());
    }

    @Test
    void refusesWhatItCantServe() throws Exception {
        assertEquals(401, get("wrong", "/tilesets").statusCode());
        assertEquals(404, get(token, "/no/such/route").statusCode());
        // The tile set routes are KowloonMaker's tools, and KowloonMaker isn't running here.
        var absent = get(token, "/tilesets");
        assertTrue(absent.statusCode() >= 400, absent.statusCode() + " " + absent.body());
    }
}
