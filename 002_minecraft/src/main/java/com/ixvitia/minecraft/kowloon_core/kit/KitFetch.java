/*
 * Downloads feeds and packages and decides whether a downloaded feed may replace the one a
 * follower holds. feedUrl turns a given address into one canonical feed URL, and feed fetches it
 * through get and parses it with KitFeed.read. fetchPackage fetches a file listed beside that URL,
 * checks its hash, verifies the package in a temporary folder, and only then moves it into place.
 * first and take make decisions over a Held state without any I/O, and the caller keeps the
 * returned Held for its next call to take. The plain flag, set only through the package-private
 * constructor, lets get accept http URLs.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads a publisher's feed, and the packages it lists, over HTTPS, with a size limit and a
 * timeout on every request, and checks a package before it's kept: its SHA-256 against what its
 * feed listed, and its kit, number and key against the feed. Redirects are followed, but a
 * response reached over anything but HTTPS is refused.
 */
public final class KitFetch {

    /**
     * The biggest package a feed may offer and be taken from.
     */
    public static final int MAX_PACKAGE_BYTES = 64 * 1024 * 1024;

    /**
     * When true, get accepts http addresses and skips the HTTPS check on the final URI; the public
     * constructor sets it false.
     */
    private final boolean plain;
    /**
     * Bounds each request's own timeout and the wait in get, and caps the connect timeout.
     */
    private final Duration within;
    private final HttpClient client;

    public KitFetch() {
        this(false, Duration.ofSeconds(60));
    }

    KitFetch(boolean plain, Duration within) {
        this.plain = plain;
        this.within = within;
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP. The connect timeout is the
        // smaller of within and 10 seconds: the default 60 gives 10, and a within of 3 seconds
        // gives 3.
        this.client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(within.compareTo(Duration.ofSeconds(10)) < 0 ? within : Duration.ofSeconds(10))
            .build();
    }

    /**
     * The feed an address asks for, by its rules: HTTPS, no user, query or fragment, and a path
     * whose last name is the feed's file, with one put on the address when none is there, so a
     * publisher's address is either a URL to their feed or one to its folder.
     */
    public static URI feedUrl(String given) {
        final URI url;

        try {
            url = new URI(given.strip());
        } catch (final URISyntaxException ignored) {
            throw new KitException("'" + given + "' isn't a URL");
        }

        // The scheme is compared ignoring case; an address with no host, such as a bare path,
        // fails.
        if (
            !"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null
        ) {
            throw new KitException("A feed's URL is HTTPS: https://<host>/<folder>/" + KitFeed.FILE);
        }

        if (url.getUserInfo() != null || url.getQuery() != null || url.getFragment() != null) {
            throw new KitException("A feed's URL has no user, query or fragment: https://<host>/<folder>/" + KitFeed.FILE);
        }

        // With no path, the host's root folder is asked for. Otherwise a path "/a/b" becomes
        // "/a/b/feed.json" and "/a/b/" becomes "/a/b/feed.json".
        final var path = url.getPath() == null || url.getPath().isEmpty() ? "/" : url.getPath();
        final String asked;

        // Only a whole last segment counts: a path ending in "/xfeed.json" doesn't end with
        // "/feed.json", so the file name is appended to it.
        if (path.endsWith("/" + KitFeed.FILE)) {
            asked = path;
        } else {
            asked = (path.endsWith("/") ? path : path + "/") + KitFeed.FILE;
        }

        try {
            // The URL is rebuilt from its parts: the host is lowercased, the port kept (-1 when
            // none was given), and normalize drops "." and ".." segments, so equivalent inputs
            // give one form.
            return new URI("https", null, url.getHost().toLowerCase(Locale.ROOT), url.getPort(), asked, null, null)
                .normalize();
        } catch (final URISyntaxException ignored) {
            throw new KitException("'" + given + "' isn't a URL");
        }
    }

    /**
     * The address of a package named beside a feed's address.
     */
    public static URI beside(URI feed, String file) {
        // The name is checked before it is resolved, so resolve only ever sees a package name.
        if (!KitPackage.isPackageName(file)) {
            throw new KitException("'" + file + "' isn't a package's name");
        }

        // resolve replaces the last path segment, so the package comes from the folder that holds
        // feed.json.
        return feed.resolve(file);
    }

    /**
     * The feed an address holds.
     */
    public KitFeed feed(URI url) {
        // The download limit is the same 1 MiB that KitFeed.read enforces.
        final var file = get(url, KitFeed.MAX_BYTES);

        try {
            return KitFeed.read(file);
        } catch (final KitException failure) {
            throw new KitException("The feed at " + url + " can't be used: " + failure.getMessage(), failure);
        }
    }

    /**
     * Downloads a listed package, checks it against its feed, and keeps it in the downloads
     * folder, returning the kept file read back.
     */
    public KitPackage.Checked fetchPackage(URI feed, KitFeed from, String kit, KitFeed.Entry entry, Path into) {
        final byte[] file;

        try {
            // A failure is rewrapped so its message names the package file.
            file = get(beside(feed, entry.file()), MAX_PACKAGE_BYTES);
        } catch (final KitException failure) {
            throw new KitException("The package " + entry.file() + " wasn't fetched: " + failure.getMessage(), failure);
        }

        final var hash = PublisherKey.sha256(file);

        // The hash is formatted as lowercase hex, the only form the feed's HASH pattern lets
        // through.
        if (!HexFormat.of().formatHex(hash).equals(entry.sha256())) {
            throw new KitException(
                "The package " + entry.file() + " isn't the file its feed lists, and is thrown away");
        }

        // The download is written under a ".fetching" name first, so the kept name is only ever
        // taken by a checked file.
        final var fresh = into.resolve(entry.file() + ".fetching");
        final var kept = into.resolve(entry.file());
        final KitPackage.Checked checked;

        try {
            Files.createDirectories(into);
            Files.write(fresh, file);
            // A new temporary directory inside the downloads folder holds the file under its real
            // name while it is checked, without touching the kept path.
            final var named = Files.createTempDirectory(into, ".fetching").resolve(entry.file());

            try {
                Files.move(fresh, named);
                checked = KitPackage.check(named);

                // Beyond the hash, the package's own contents must name the requested kit, the
                // entry's number and the feed's key.
                if (
                    !checked.kit().equals(kit) || checked.number() != entry.number() || !Arrays.equals(checked
                        .publicKey(), from
                        .publicKey())
                ) {
                    throw new KitException("The package " + entry.file()
                        + " isn't signed by its feed's key, and is thrown away");
                }

                // REPLACE_EXISTING lets a fresh fetch overwrite an older copy that was kept under
                // the same name.
                Files.move(named, kept, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move, named is already gone; either way the temporary
                // directory is empty by now, so it can be deleted.
                Files.deleteIfExists(named);
                Files.deleteIfExists(named.getParent());
            }
        } catch (final IOException failure) {
            throw new KitException(
                "The package " + entry.file() + " couldn't be kept: " + failure.getMessage(), failure);
        } finally {
            try {
                // fresh still exists only if it was never moved into the temporary directory.
                Files.deleteIfExists(fresh);
            } catch (final IOException ignored) {
                // Left behind if it can't be deleted.
            }
        }

        // The kept file is checked again, so the value returned describes the file actually in
        // place.
        return KitPackage.check(kept);
    }

    /**
     * The bytes an HTTPS address answers with, while no bigger than a limit, which a response's
     * declared length is refused against before a byte of it is read.
     */
    public byte[] get(URI url, int most) {
        final var secure = "https".equalsIgnoreCase(url.getScheme());

        // http is allowed only when plain is set; every other scheme is refused.
        if (!secure && !(plain && "http".equalsIgnoreCase(url.getScheme()))) {
            throw new KitException(url + " isn't fetched: only HTTPS is");
        }

        /*
         * The whole request runs on a worker thread bounded by {@code within}, measured from the
         * ask, and timing out cancels the worker and closes whatever stream it opened, so a host
         * that stops sending the body can't hold the caller.
         */
        final var open = new AtomicReference<InputStream>();
        // The executor starts a new virtual thread for each task, so every call gets its own
        // worker.
        final var fetched = CompletableFuture.supplyAsync(() -> {
            try {
                final var request = HttpRequest.newBuilder(url)
                    .timeout(within)
                    .header("User-Agent", "Kowloon")
                    .GET()
                    .build();
                final var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

                try (final var stream = response.body()) {
                    // The stream is recorded before any check runs, so a timeout in the caller can
                    // close it.
                    open.set(stream);

                    // response.uri() is the final address after redirects.
                    if (!plain && !"https".equalsIgnoreCase(response.uri().getScheme())) {
                        throw new KitException(url + " led to " + response.uri() + ", which isn't HTTPS");
                    }

                    if (response.statusCode() != 200) {
                        throw new KitException(url + " answered " + response.statusCode());
                    }

                    // A missing Content-Length header counts as -1, so only the length check on
                    // the body applies.
                    final var said = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                    if (said > most) {
                        throw new KitException(url + " is over " + size(most));
                    }

                    // Reading one byte past the limit tells a body of exactly most bytes from a
                    // bigger one. Example: with a limit of 1048576, a body of 1048577 bytes reads
                    // 1048577 and is refused.
                    final var file = stream.readNBytes(most + 1);
                    if (file.length > most) {
                        throw new KitException(url + " is over " + size(most));
                    }

                    return file;
                }
            } catch (final IOException failure) {
                // Some IOExceptions have no message, so the class name is shown instead.
                throw new KitException(
                    url + " couldn't be fetched: " + (failure.getMessage() == null
                        ? failure.getClass().getSimpleName()
                        : failure.getMessage()), failure);
            } catch (final InterruptedException interrupted) {
                // The interrupt flag is restored before the failure is reported.
                Thread.currentThread().interrupt();
                throw new KitException(url + " couldn't be fetched: interrupted", interrupted);
            }
        }, task -> Thread.ofVirtual().name("kowloon-fetch").start(task));

        try {
            // The request timeout is also within, but the wait here starts first, so it can run
            // out first.
            return fetched.get(within.toMillis(), TimeUnit.MILLISECONDS);
        } catch (final TimeoutException ignored) {
            // CompletableFuture.cancel doesn't interrupt the running worker, so closing the
            // recorded stream is what ends a read blocked on the body.
            fetched.cancel(true);
            final var body = open.get();
            if (body != null) {
                try {
                    body.close();
                } catch (final IOException closing) {
                    // Closed; nothing left to do with the stream.
                }
            }
            throw new KitException(url + " took over " + within.toSeconds() + " seconds, and was given up on");
        } catch (final ExecutionException failure) {
            // A KitException from the worker is rethrown unchanged, so its message isn't wrapped
            // twice.
            if (failure.getCause() instanceof KitException refused) {
                throw refused;
            }
            throw new KitException(url + " couldn't be fetched: " + failure.getCause(), failure.getCause());
        } catch (final InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new KitException(url + " couldn't be fetched: interrupted", failure);
        }
    }

    private static String size(int bytes) {
        // Sizes of 1 MiB or more are shown in whole MiB by a shift: 67108864 gives "64 MiB".
        // Smaller sizes are shown in bytes.
        return bytes >= 1024 * 1024 ? (bytes >> 20) + " MiB" : bytes + " bytes";
    }

    /**
     * A publisher as last seen: the key, the highest serial seen, and the key it names as its
     * successor, if one was announced.
     */
    public record Held(byte[] key, long serial, Optional<byte[]> successor) {

        public Held {
            // The key is checked and then copied, so the held key can't change through the
            // caller's array.
            PublisherKey.requirePublic(key);
            key = key.clone();
        }

    }

    /**
     * A feed taken, what is held after it, and whether its key was reached by a hand-over rather
     * than already held.
     */
    public record Taken(KitFeed feed, Held held, boolean succeeded) {

    }

    /**
     * A feed someone is first following, taken when its own key's id is the id given.
     */
    public static Taken first(KitFeed feed, String id) {
        // The id is compared ignoring case and surrounding whitespace.
        if (!feed.publisherId().equalsIgnoreCase(id.strip())) {
            throw new KitException("The feed is signed by the publisher " + feed.publisherId()
                + ", not " + id.strip() + ", so nothing is followed");
        }

        // succeeded is false because the key was given directly, not reached through a hand-over.
        return new Taken(feed, new Held(feed.publicKey(), feed.serial(), feed.successor()), false);
    }

    /**
     * A feed taken when it's no older than the one held, and is signed by the held key, by the key
     * the held one named as its successor, or by a key whose feed carries a predecessor signed by
     * the held key; any other key is a stranger and the feed is ignored.
     */
    public static Taken take(Held held, KitFeed feed) {
        final var same = Arrays.equals(held.key(), feed.publicKey());
        // This is only considered when the keys differ. A hand-over counts when the held state
        // announced this key as its successor, or when the feed's predecessor chain reaches the
        // held key within MAX_HOPS.
        final var succeeded = !same && (
            held.successor().isPresent() && Arrays.equals(held.successor().get(), feed.publicKey())
                // Otherwise the feed's own predecessors must lead back to the held key.
                || feed.succeeds(held.key())
        );

        if (!same && !succeeded) {
            throw new KitException("The feed is signed by " + feed.publisherId()
                + ", a key that " + PublisherKey.id(held.key()) + ", the publisher followed, never named its successor,"
                + " so it's ignored");
        }

        // An equal serial is taken. That covers fetching an unchanged feed again and the
        // same-serial feed succeededBy produces; with 7 held, serial 7 is taken and 6 refused.
        if (feed.serial() < held.serial()) {
            throw new KitException("The feed is older than the one held (serial " + feed.serial()
                + ", and " + held.serial() + " is held), so it's ignored");
        }

        // The new Held takes the feed's key, so after a hand-over later feeds must come from that
        // key or from keys it hands over to.
        return new Taken(feed, new Held(feed.publicKey(), feed.serial(), feed.successor()), succeeded);
    }

}
