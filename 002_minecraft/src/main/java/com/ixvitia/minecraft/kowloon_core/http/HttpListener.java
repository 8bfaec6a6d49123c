/*
 * Serves HTTP on the loopback address through one root context. For each request it picks the
 * routes covering the path, checks the origin and the token, reads a bounded body, hands a Request
 * to the matching handler and writes back the Reply. A reply carrying a Held becomes a held,
 * chunked response when Streams can give a slot, and its full reply otherwise. Streams owns one
 * writer thread, a queue of writes and the set of open streams. Handlers' sends and closings pass
 * through that queue so their order is kept, and the same thread writes the beats that find
 * clients that have gone. stop ends open streams before shutting down the server and the worker
 * pool.
 */
package com.ixvitia.minecraft.kowloon_core.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small HTTP server on the loopback address: it reads each request and writes back
 * what the handler of the matching route answers, on a few worker threads of its own.
 *
 * <p>A request carrying an origin that isn't a loopback one is refused, and one to a
 * route that isn't open must carry the token named at start.
 *
 * <p>A handler may answer with a stream ({@link Reply#events}): what it sends is written
 * as it comes, from one writer thread shared by every stream, and there are never more
 * than {@value #MAX_STREAMS} open at once - past that, the full answer is given instead.
 * Every open stream is written a beat every twenty seconds by default, so that a client
 * that has gone is noticed.
 *
 * <p>{@link #url} is known only once the listener is up: port 0 takes whatever is free.
 */
public final class HttpListener {

    /** The largest request body accepted, in bytes. Longer gets a 413. */
    public static final int MAX_BODY = 1 << 20;

    /** Streams open at once, across all routes. A plea for one more is answered in full. */
    public static final int MAX_STREAMS = 8;

    /** How long between the beats written to every open stream, by default. */
    public static final long BEAT_MILLIS = 20_000;

    /**
     * The frame a beat is: a comment, ignored by every client reading the stream. A beat
     * exists to be written and failed at - a client that walked away shows nowhere else.
     */
    static final String BEAT = ":\n\n";

    /**
     * The JDK server whose single "/" context receives every request; port() and address() are
     * read back from its bound socket.
     */
    private final HttpServer server;
    /**
     * A fixed pool of four daemon threads that the server runs every exchange on; shut down by
     * stop.
     */
    private final ExecutorService workers;
    /**
     * The path url() points at: the first route's path, or "/" when no route was given.
     */
    private final String first;
    /**
     * Shared by the root handler, streams() and stop.
     */
    private final Streams streams;

    /**
     * One open stream: anything said into it goes out as it is, and when it closes
     * everything waiting on it is told.
     */
    public interface Stream {

        /** Queued to be written; whoever sends blocks for no one. */
        void send(String progress);

        /** The stream ends. */
        void close();

        /**
         * Told once when the stream ends for any reason, at once when it already has.
         */
        void whenClosed(Runnable then);
    }

    /**
     * A stream's answer: what to do once the stream is open, and the full answer given
     * when no more streams can be opened.
     */
    public record Held(Consumer<Stream> opened, Reply full) {}

    /** The answer: a status, a content type, a body and headers, or a stream. */
    public record Reply(int status, String contentType, byte[] bytes,
            Map<String, String> headers, Held held) {

        /**
         * The text is encoded as UTF-8, so "é" counts as two bytes of body; no extra headers.
         */
        public static Reply json(int status, String json) {
            return bytes(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        /** An answer without a body: refusals, the doors a request never reached. */
        public static Reply empty(int status) {
            // With a null content type and null bytes, the writer sets no Content-Type and sends
            // length -1, so no body goes out.
            return new Reply(status, null, null, Map.of(), null);
        }

        public static Reply bytes(int status, String contentType, byte[] bytes) {
            // Headers start as an immutable empty map, which is why with() copies before adding.
            return new Reply(status, contentType, bytes, Map.of(), null);
        }

        /**
         * A stream: {@code opened} is handed the open stream, and {@code full} is
         * answered instead when no more streams can be opened.
         */
        public static Reply events(Reply full, Consumer<Stream> opened) {
            // Bytes stay null: a stream's body is only what is sent into it. Status 200 and
            // no-store are fixed for every stream.
            return new Reply(200, "text/event-stream",
                    null, Map.of("Cache-Control", "no-store"), new Held(opened, full));
        }

        /**
         * Returns a new Reply and leaves this one untouched; its headers may be an immutable
         * Map.of().
         */
        public Reply with(String name, String value) {
            // A TreeMap orders headers by name; a second with() of the same name replaces the
            // first value.
            var headers = new java.util.TreeMap<>(this.headers);
            headers.put(name, value);
            return new Reply(status, contentType, bytes, headers, held);
        }
    }

    /**
     * A request as it arrived: the decoded path and the raw one, the raw query, the
     * headers by lower-case name, and the body.
     */
    public record Request(String method, String path, String rawPath, String query,
            Map<String, String> headers, String body) {}

    /**
     * Called on a worker thread only after the origin, token, method and body-size checks have
     * passed; a RuntimeException it throws becomes a 500.
     */
    @FunctionalInterface
    public interface Handler {
        Reply handle(Request request);
    }

    /**
     * @see #start(String, String, int, Token, Endpoint, Logger)
     */
    @FunctionalInterface
    public interface Endpoint {
        /**
         * Receives the POST's headers, lower-cased, and its body decoded as UTF-8.
         */
        Reply post(Map<String, String> headers, String body);
    }

    /**
     * One route to serve: which method reaches it, where, and whether the token is
     * asked before whatever it leads to. {@link #under} is every path below its own.
     */
    public record Route(String method, String path, boolean under, boolean open,
            Handler handler) {

        /**
         * Exact: only a path equal to this one matches, and the token is asked for.
         */
        public static Route at(String method, String path, Handler handler) {
            return new Route(method, path, false, false, handler);
        }

        public static Route under(String method, String path, Handler handler) {
            // A slash is added, so "/room" covers "/room/x" but not "/roomy". The bare "/room"
            // itself is then not covered either, since it doesn't start with "/room/".
            return new Route(method, path.endsWith("/") ? path : path + "/", true, false, handler);
        }

        /**
         * Answered without the token: for a route that asks no one for anything, so a
         * page already open can fetch it without holding the credential. A route with
         * side effects is never declared this.
         */
        public Route withoutToken() {
            // Copies every field but open.
            return new Route(method, path, under, true, handler);
        }

        /**
         * Compared case-sensitively against the decoded request path.
         */
        private boolean covers(String asked) {
            return under ? asked.startsWith(path) : asked.equals(path);
        }
    }

    /**
     * Built only by start, once the server is already running.
     */
    private HttpListener(HttpServer server, ExecutorService workers, String first,
            Streams streams) {
        this.server = server;
        this.workers = workers;
        this.first = first;
        this.streams = streams;
    }

    /**
     * The open streams: counted and written apart from the worker pool, so an open
     * stream holds no worker. Everything is written from the one thread, and every open
     * stream is written a beat each interval - nothing to a client still reading, and a
     * failure that ends the stream against one that has gone.
     */
    private static final class Streams {

        /** Everything to write, in order: a stream's text, or a stream's own ending. */
        private final LinkedBlockingQueue<Runnable> writes = new LinkedBlockingQueue<>();
        /**
         * Streams that were held and have not yet ended. The writer walks it for beats, and stop
         * ends each one. A concurrent set, because end removes from it on other threads while it
         * is being walked.
         */
        private final Set<Open> open = ConcurrentHashMap.newKeySet();
        /**
         * Slots taken, counted from take() until end(). Between take and hold, this count can be
         * larger than the size of open.
         */
        private final AtomicInteger held = new AtomicInteger();
        /**
         * Milliseconds between beats.
         */
        private final long beat;
        /**
         * A daemon thread, started in the constructor, so each Streams is writing from the moment
         * it is made.
         */
        private final Thread writer;
        /**
         * Volatile: stop sets it on one thread, while the writer, send and close read it on
         * others.
         */
        private volatile boolean stopped;

        Streams(String name, long beat) {
            this.beat = beat;
            writer = new Thread(this::run, name + "-streams");
            writer.setDaemon(true);
            writer.start();
        }

        /**
         * A slot for a stream about to be opened, taken without a lock; false when all
         * {@value #MAX_STREAMS} are taken.
         */
        boolean take() {
            // A compare-and-set loop: if another thread changed the count between the read and the
            // set, it reads again. Two requests racing at 7 can't both succeed, so the count never
            // passes 8.
            for (;;) {
                int now = held.get();
                if (now >= MAX_STREAMS) return false;
                if (held.compareAndSet(now, now + 1)) return true;
            }
        }

        /** Put a slot taken to use: its ending gives it back. */
        Open hold(HttpExchange exchange) {
            // Called only after sendResponseHeaders succeeded, so beats go only to exchanges whose
            // headers are out.
            var stream = new Open(exchange);
            open.add(stream);
            return stream;
        }

        private void run() {
            // The first beat is due one interval after the writer starts.
            long next = System.currentTimeMillis() + beat;
            while (!stopped) {
                try {
                    // Waits for a write no longer than until the next beat is due. The wait is at
                    // least 1 ms, so an overdue beat gives a short wait, never a zero or negative
                    // one. Example: beat 20000, a write arrives at 5000 ms; it runs, and the next
                    // poll waits about 15000.
                    java.lang.Runnable write = writes.poll(
                            Math.max(1, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    // Writes run one at a time, in queue order, so a stream's sends and its
                    // closing stay in the order they were made.
                    if (write != null) write.run();
                    // Checked after every poll, whether or not it returned a write, so steady
                    // traffic doesn't put the beat off.
                    if (System.currentTimeMillis() >= next) {
                        // A failed beat ends that stream, which removes it from open mid-walk; the
                        // concurrent set allows this.
                        for (var stream : open) stream.write(BEAT);
                        next = System.currentTimeMillis() + beat;
                    }
                } catch (InterruptedException closing) {
                    // stop interrupts the writer; any writes still queued are left unrun.
                    return;
                } catch (RuntimeException ignored) {
                    // One connection lost must end its stream, not every other one's life.
                }
            }
        }

        /** Nothing more is written, and whatever is open is ended. */
        void stop() {
            // Set before the interrupt, so that the loop, send and close all see it.
            stopped = true;
            writer.interrupt();
            // Each stream is ended from the calling thread, since the writer may already have
            // returned. end's own guard keeps this from ending one twice when the writer gets
            // there too.
            for (var stream : open) stream.end();
        }

        /** One held connection, written from the writer thread. */
        private final class Open implements Stream {

            private final HttpExchange exchange;
            /**
             * Runnables given to whenClosed before the ending; guarded by this.
             */
            private final List<Runnable> after = new ArrayList<>();
            /**
             * Guarded by this, and set once, in end.
             */
            private boolean closed;

            Open(HttpExchange exchange) {
                this.exchange = exchange;
            }

            @Override
            public void send(String progress) {
                // After stop, sends are dropped. Text goes out exactly as given; any event framing
                // is the sender's.
                if (!stopped) writes.add(() -> write(progress));
            }

            /**
             * Called only on the writer thread.
             */
            void write(String text) {
                // Only the check is under the lock. If end comes just after it, the write fails on
                // the closed exchange and end returns at its own guard.
                synchronized (this) {
                    if (closed) return;
                }
                try {
                    var out = exchange.getResponseBody();
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                    // Flushed on each write so the chunk leaves at once instead of waiting in a
                    // buffer.
                    out.flush();
                } catch (IOException | RuntimeException gone) {
                    // A failed write is how a client that has gone shows itself; the stream ends
                    // here.
                    end();
                }
            }

            @Override
            public void close() {
                // While running, the ending is queued where the writes are, so it comes
                // after what was sent before it. Once the writer has stopped, whoever
                // ends does the ending themselves.
                if (stopped) end();
                else writes.add(this::end);
            }

            /**
             * Ends the stream exactly once, wherever it is called from: gives back its
             * slot, closes the connection and tells whoever waits on it.
             */
            void end() {
                // The callbacks are copied under the lock and run outside it, so none of them runs
                // while this stream's lock is held.
                java.util.List<Runnable> told;
                synchronized (this) {
                    if (closed) return;
                    closed = true;
                    told = List.copyOf(after);
                }
                // The guard above lets only one caller reach here per stream, so the set loses it
                // and held is decremented exactly once.
                open.remove(this);
                held.decrementAndGet();
                // Closing the exchange ends the chunked body for the client.
                try { exchange.close(); } catch (RuntimeException ignored) {}
                for (var close : told) {
                    // One callback throwing doesn't keep the rest from being told.
                    try { close.run(); } catch (RuntimeException isolated) {}
                }
            }

            @Override
            public void whenClosed(Runnable then) {
                // The check and the add share the lock that end takes. A callback registered while
                // end runs is therefore either in end's copy or run below, never lost.
                synchronized (this) {
                    if (!closed) {
                        after.add(then);
                        return;
                    }
                }
                // Already closed: run at once, on the caller's thread and outside the lock.
                then.run();
            }
        }
    }

    /**
     * Start listening for POSTs to one path. Port 0 takes whatever is free, and
     * {@link #port} tells what it is.
     *
     * @throws IOException the loopback port could not be had
     */
    public static HttpListener start(String name, String path, int port, Token token,
            Endpoint endpoint, Logger logger) throws IOException {
        // The Endpoint is wrapped as a single exact POST route that needs the token.
        return start(name, port, token, List.of(Route.at("POST", path,
                request -> endpoint.post(request.headers(), request.body()))), logger);
    }

    /**
     * Start listening, serving the routes given. A path not covered by any is a 404;
     * one covered, under another method, is a 405 naming what is allowed.
     *
     * @throws IOException the loopback port could not be had
     */
    public static HttpListener start(String name, int port, Token token, List<Route> routes,
            Logger logger) throws IOException {
        // Beats use the default interval.
        return start(name, port, token, routes, logger, BEAT_MILLIS);
    }

    /**
     * {@link #start(String, int, Token, List, Logger)}, writing a beat to open streams
     * this many milliseconds apart.
     */
    static HttpListener start(String name, int port, Token token, List<Route> routes,
            Logger logger, long beat) throws IOException {
        var streams = new Streams(name, beat);
        // Copied, so later changes to the caller's list don't change what is served.
        var served = List.copyOf(routes);
        // Bound to the loopback address only, with a backlog of 16 pending connections.
        var server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), port), 16);
        // Four workers of its own, on daemon threads that never keep the JVM alive.
        var thread = new java.util.concurrent.atomic.AtomicInteger();
        // Threads are named name-1, name-2 and so on, from one counter.
        var workers = Executors.newFixedThreadPool(4, task -> {
            var made = new Thread(task, name + "-" + thread.incrementAndGet());
            made.setDaemon(true);
            return made;
        });
        // Every exchange runs on these workers. A streamed one gives its worker back as soon as
        // opened returns.
        server.setExecutor(workers);
        // One context at the root receives every path; answer does the routing.
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                // An IOException while reading the body leaves this handler with nothing written
                // here; only runtime failures become a 500.
                reply = answer(exchange, served, token);
            } catch (RuntimeException broken) {
                logger.log(Level.SEVERE, "A request to " + name + " failed", broken);
                reply = Reply.empty(500);
            }
            // A HEAD to a streaming route takes no slot. It falls through with the stream's own
            // reply, whose status, content type and headers are written below with no body.
            if (reply.held() != null && !exchange.getRequestMethod().equals("HEAD")) {
                // The slot is taken before anything is written. Every way out of this branch
                // either holds it in a stream or gives it back.
                if (streams.take()) {
                    var opened = reply.held().opened();
                    // Headers must be set before sendResponseHeaders. The WWW-Authenticate step
                    // below is not applied to streams.
                    exchange.getResponseHeaders().set("Content-Type", reply.contentType());
                    reply.headers().forEach(exchange.getResponseHeaders()::set);
                    Streams.Open stream = null;
                    try {
                        // A length of zero means a chunked body, as long as the stream lasts.
                        exchange.sendResponseHeaders(reply.status(), 0);
                        // Registered with the writer only after the headers went out, so no beat
                        // races the header write.
                        stream = streams.hold(exchange);
                        // A beat first, so the headers reach the client before anything else.
                        stream.send(BEAT);
                        // opened runs here on the worker. A stream kept past this call can be sent
                        // to from any thread, since sends are only queued.
                        opened.accept(stream);
                    } catch (IOException | RuntimeException gone) {
                        // The stream never began: its slot is given back and the
                        // connection closed.
                        if (stream != null) stream.end();
                        else {
                            // Without an Open, the slot taken by take is given back by hand.
                            streams.held.decrementAndGet();
                            exchange.close();
                        }
                        // An IOException means the client went away and is not logged; a handler's
                        // RuntimeException is.
                        if (gone instanceof RuntimeException) {
                            logger.log(Level.SEVERE, "A stream from " + name + " failed to open", gone);
                        }
                    }
                    // The exchange stays open; the writer, or end, closes it, not this worker.
                    return;
                }
                // No slot this time: answered whole, as the handler said.
                reply = reply.held().full();
            }
            // try-with-resources closes the exchange after the whole answer, even when writing it
            // fails.
            try (exchange) {
                if (reply.contentType() != null) {
                    exchange.getResponseHeaders().set("Content-Type", reply.contentType());
                }
                // Every 401, including the token refusal in answer, names Bearer as the scheme.
                if (reply.status() == 401) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                }
                // The handler's headers are set last, so they can replace Content-Type or
                // WWW-Authenticate.
                reply.headers().forEach(exchange.getResponseHeaders()::set);
                // A HEAD gets the answer's status and headers; the body alone is kept
                // from the wire.
                byte[] body = exchange.getRequestMethod().equals("HEAD") ? null : reply.bytes();
                // -1 tells the server there is no body, and a known length is sent as
                // Content-Length. An empty array gives 0, which the JDK server takes as a chunked
                // body that then ends empty.
                exchange.sendResponseHeaders(reply.status(), body == null ? -1 : body.length);
                if (body != null) try (var out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        // Requests are accepted only from here on.
        server.start();
        // The first route's path, e.g. "/room/" for Route.under("GET", "/room", ...).
        return new HttpListener(server, workers, served.isEmpty() ? "/" : served.getFirst().path(),
                streams);
    }

    /**
     * The routes that answer a path: exact routes take precedence, then the longest
     * prefix - a console served under the root and one under {@code /room/} coexist,
     * each receiving its own.
     */
    static List<Route> covering(List<Route> routes, String path) {
        // Exact routes win outright, even over an under route covering the same path. Several may
        // come back, one per method.
        var exact = routes.stream().filter(route -> !route.under() && route.covers(path)).toList();
        if (!exact.isEmpty()) return exact;
        // The length of the longest covering prefix, or -1 when none covers the path.
        int longest = routes.stream().filter(route -> route.under() && route.covers(path))
                .mapToInt(route -> route.path().length()).max().orElse(-1);
        // Example: routes under "/" and "/room/", path "/room/a". Both cover it, the longest is 6,
        // so only the "/room/" routes are returned. With -1, nothing matches and the empty list
        // becomes a 404.
        return routes.stream().filter(route -> route.under() && route.covers(path)
                && route.path().length() == longest).toList();
    }

    private static Reply answer(HttpExchange exchange, List<Route> routes, Token token)
            throws IOException {
        // getPath is the decoded path, so a percent-escape is matched as the character it stands
        // for.
        String path = exchange.getRequestURI().getPath();
        var covering = covering(routes, path);
        // The 404 comes before the origin and token checks, so an unknown path gets a 404 from
        // anyone.
        if (covering.isEmpty()) return Reply.empty(404);

        // An origin marks a request as made by a page; only a page served from a
        // loopback address is let through.
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // A request without an Origin header passes this check.
        if (origin != null && !loopback(origin)) return Reply.empty(403);

        // Open routes are answered to whoever asked for them; the rest need the token.
        if (!covering.stream().allMatch(Route::open)) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // The scheme is matched case-insensitively, so "bearer abc " yields "abc". A header
            // without the scheme yields null, which is handed to token.is as it is.
            String offered = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                    ? authorization.substring(7).strip() : null;
            // If any covering route needs the token, the request needs it. An open GET and a
            // token-guarded POST on one path both ask for it, even for the GET.
            if (!token.is(offered)) return Reply.empty(401);
        }

        // A path that exists under another method is a 405, not a 404.
        String method = exchange.getRequestMethod();
        // The first covering route whose method equals the request's; method names compare
        // case-sensitively.
        var route = covering.stream().filter(one -> one.method().equals(method)).findFirst().orElse(null);
        if (route == null) {
            // Example: a path with GET and POST routes, asked with PUT, gets "Allow: GET, POST" in
            // route order.
            return Reply.empty(405).with("Allow", String.join(", ",
                    covering.stream().map(Route::method).distinct().toList()));
        }
        // The body is read only once the route and method are known.
        byte[] body;
        try (var in = exchange.getRequestBody()) {
            // One byte over the limit is read, and that is what makes it too large.
            body = in.readNBytes(MAX_BODY + 1);
        }
        // Exactly 1048576 bytes pass; a 1048577th byte read means the body was longer than the
        // limit.
        if (body.length > MAX_BODY) return Reply.empty(413);

        // Keys are lower-cased in the ROOT locale, so lookups like "authorization" don't depend on
        // the system's locale.
        var headers = new java.util.TreeMap<String, String>();
        for (var header : exchange.getRequestHeaders().entrySet()) {
            // A header given twice is kept by its first value.
            if (!header.getValue().isEmpty()) {
                // The first value only.
                headers.put(header.getKey().toLowerCase(java.util.Locale.ROOT),
                        header.getValue().getFirst());
            }
        }
        // The body is decoded as UTF-8, whatever content type the request declared.
        return route.handler().handle(new Request(method, path,
                exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(),
                headers, new String(body, StandardCharsets.UTF_8)));
    }

    /** True for an http or https origin on localhost or a loopback address. */
    public static boolean loopback(String origin) {
        try {
            // An origin such as "null" parses, but with no scheme and no host, so it is refused
            // just below.
            var uri = new java.net.URI(origin);
            String host = uri.getHost();
            if (host == null || uri.getScheme() == null
                    || !uri.getScheme().equals("http") && !uri.getScheme().equals("https")) return false;
            // localhost is accepted by name, without a lookup.
            if (host.equalsIgnoreCase("localhost")) return true;
            // A host that isn't a bare address - a name, which DNS rebinding could make
            // resolve to the loopback address - is refused without asking the resolver.
            String bare = host.startsWith("[") && host.endsWith("]")
                    ? host.substring(1, host.length() - 1) : host;
            if (!bare.matches("[0-9.]+") && !bare.contains(":")) return false;
            return InetAddress.getByName(bare).isLoopbackAddress();
        } catch (java.net.URISyntaxException | IOException | IllegalArgumentException unparsable) {
            // Anything that fails to parse is refused.
            return false;
        }
    }

    /** The port it listens on - the one asked for, or the free one it took. */
    public int port() {
        // Read from the bound socket, so after port 0 it is the real port.
        return server.getAddress().getPort();
    }

    /** The address it listens on - always the loopback one; here for that to be visible. */
    public InetAddress address() {
        return server.getAddress().getAddress();
    }

    /** Where the first route is. */
    public String url() {
        return url(first);
    }

    /** Where a path is, on 127.0.0.1 and the port it took. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** How many streams are open now. */
    public int streams() {
        // Counts slots taken, including one whose stream headers are still being sent.
        return streams.held.get();
    }

    /** Stop listening and release the port; open streams are ended. */
    public void stop() {
        // Streams go first, so held connections are closed before the server stops.
        streams.stop();
        // Waits at most one second for exchanges still in progress.
        server.stop(1);
        // Interrupts workers still running.
        workers.shutdownNow();
    }
}
