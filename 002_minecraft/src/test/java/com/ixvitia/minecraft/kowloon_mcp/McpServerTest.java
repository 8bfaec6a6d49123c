/*
 * Starts KowloonMCP on the stand-in server, switched on in its config, and speaks MCP to it over
 * HTTP as a client does: the handshake, the tool list, a tool call, and the refusals for a wrong
 * token and an unknown tool.
 */
package com.ixvitia.minecraft.kowloon_mcp;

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

class McpServerTest {

    @TempDir
    static Path folder;
    static StandInServer server;
    static int port;
    static String token;

    /**
     * Runs once before both tests, so they share one server, port and token; the order matters
     * because the config must name the port before launch, and the token file is only read after
     * launch.
     */
    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at once so the plugin
        // can bind that port itself.
        try (var free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.createDirectories(folder.resolve("plugins/KowloonMCP"));
        Files.writeString(folder.resolve("plugins/KowloonMCP/config.yml"), "enabled: true\nport: " + port + "\n");
        server = StandInServer.launch(folder.toFile(), McpServerTest.class.getClassLoader());
        // strip drops surrounding whitespace such as a trailing newline, which would otherwise end
        // up inside the Authorization header.
        token = Files.readString(folder.resolve("plugins/KowloonMCP/token")).strip();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.shutdown();
    }

    /**
     * Posts one JSON-RPC message to /mcp with the given bearer token; the Accept header lists both
     * JSON and event streams, as MCP's streamable HTTP transport asks of clients.
     */
    private static HttpResponse<String> post(String bearer, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                .header("Authorization", "Bearer " + bearer)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void listsAndCallsItsTools() throws Exception {
        // The initialize handshake goes first; the checks only look for substrings, so they hold
        // whether the reply comes as plain JSON or inside an event-stream frame.
        var hello = post(token, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}");
        assertTrue(hello.body().contains("\"result\""), hello.body());
        var list = post(token, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}");
        assertTrue(list.body().contains("server_status") && list.body().contains("server_log"), list.body());
        var call = post(token, "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"server_status\",\"arguments\":{}}}");
        assertTrue(call.body().contains("world") && call.body().contains("KowloonMCP"), call.body());
    }

    @Test
    void refusesAWrongTokenAndAnUnknownTool() throws Exception {
        // A wrong token is turned away at the HTTP level with status 401.
        assertEquals(401, post("not-the-token", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}").statusCode());
        // Only the error message in the body is checked here; the status code is not asserted.
        var unknown = post(token, "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\",\"params\":{\"name\":\"no_such_tool\",\"arguments\":{}}}");
        assertTrue(unknown.body().contains("Unknown tool: no_such_tool"), unknown.body());
        // Input that isn't JSON must bring back JSON-RPC's parse error code, -32700.
        var broken = post(token, "{not json");
        assertTrue(broken.body().contains("-32700"), broken.body());
    }
}
