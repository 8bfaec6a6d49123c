/*
 * Joins the owner's Source with Sources read by reflection from named plugins into one Tools.
 * Every list and call rebuilds the sources and the name-to-tool table, so a plugin installed or
 * removed since is seen on the next request. A call is looked up by name and started through
 * MainThread. Its CompletionStage is then waited on for up to waitSeconds, and the map it returns
 * is checked and made into a Result. Trouble reaching or listing a source goes through once, which
 * logs each distinct message only the first time.
 */
package com.ixvitia.minecraft.kowloon_core.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * The tools of the owner and of the plugins it names, offered together. A plugin's
 * tools are read through its own interface by reflection, and each call is handed to
 * the server's main thread and its answer waited for. Trouble reaching or listing a
 * plugin's tools is logged once, in plain words.
 */
public final class PluginTools implements Tools {

    /**
     * How long a call is waited for before it is given up on; the work itself goes on
     * on the server.
     */
    public static final long WAIT_SECONDS = 60;

    /** What a service must do so its tools can be offered: list them and run one. */
    public interface Source {

        /** Each tool as the service declares it, in the shape callers are shown. */
        List<Map<String, Object>> tools() throws Exception;

        /**
         * Run one tool; the stage completes with its answer. A tool refusing is said
         * in the answer; the exception is for everything else.
         */
        java.util.concurrent.CompletionStage<Map<String, Object>> call(
                String name, Map<String, Object> arguments) throws Exception;

        /**
         * Told when the set of tools may have changed.
         *
         * @return what stops the telling, or null for a source that can't tell
         */
        default Runnable changes(java.util.function.Consumer<Map<String, Object>> listChanged)
                throws Exception {
            // The default gives no notice of changes.
            return null;
        }
    }

    /**
     * Listed first, under this name, and used in log messages.
     */
    private final String owner;
    private final Source own;
    private final List<String> plugins;
    /**
     * Gives a plugin's instance by name, or null when it isn't installed.
     */
    private final java.util.function.Function<String, Object> installed;
    /**
     * Only starts a call; the wait for its answer happens on the caller's thread.
     */
    private final MainThread main;
    private final Logger logger;
    /**
     * Seconds run waits on a call's stage.
     */
    private final long waitSeconds;

    /** Doing something on the server's own thread - the plugin's business, not this one's. */
    @FunctionalInterface
    public interface MainThread {
        <T> T call(Callable<T> work) throws Exception;
    }

    /** Waiting {@link #WAIT_SECONDS} for each call. */
    public PluginTools(String owner, Source own, List<String> plugins,
            java.util.function.Function<String, Object> installed, MainThread main, Logger logger) {
        this(owner, own, plugins, installed, main, logger, WAIT_SECONDS);
    }

    public PluginTools(String owner, Source own, List<String> plugins,
            java.util.function.Function<String, Object> installed, MainThread main, Logger logger,
            long waitSeconds) {
        this.owner = owner;
        this.own = own;
        this.plugins = plugins;
        this.installed = installed;
        this.main = main;
        this.logger = logger;
        this.waitSeconds = waitSeconds;
    }

    /**
     * Grows by each distinct message; a given text is logged once for the life of this object.
     */
    private final java.util.Set<String> reported = new java.util.HashSet<>();

    /** A warning logged only the first time it is made. */
    private void once(String remark) {
        if (reported.add(remark)) logger.warning(remark);
    }

    /** The tools of an installed plugin, read through its own classes, or null when it has none. */
    private Source source(String plugin) {
        // Looked up afresh each time sources() runs.
        var instance = installed.apply(plugin);
        if (instance == null) return null;
        Object bearer;
        Class<?> source;
        java.lang.reflect.Method tools;
        java.lang.reflect.Method call;
        java.lang.reflect.Method told = null;
        try {
            // A version of the plugin without toolSource has no tools for this one.
            bearer = instance.getClass().getMethod("toolSource").invoke(instance);
            if (bearer == null) return null;
            // The methods are read through the interface that declares them, whatever
            // class the object is.
            source = declaring(bearer.getClass());
            // Both tools and call must exist; a missing one is reported as a version with no
            // tools.
            tools = source.getMethod("tools");
            call = source.getMethod("call", String.class, Map.class);
            // A source without means to tell of changes is simply not asked.
            try {
                // Optional: a missing changes leaves told null.
                told = source.getMethod("changes", java.util.function.Consumer.class);
            } catch (NoSuchMethodException absent) {}
        } catch (NoSuchMethodException e) {
            once(plugin + " is installed, but this version of it has no tools for "
                    + owner + ".");
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Other failures, such as toolSource throwing, are logged with the cause's message.
            once(plugin + "'s tools couldn't be reached: " + cause(e));
            return null;
        }
        // An effectively-final copy, for the anonymous class.
        java.lang.reflect.Method changes = told;
        // Wraps bearer, so the rest of the class treats a plugin's source and the owner's alike.
        return new Source() {
            @Override public List<Map<String, Object>> tools() throws Exception {
                return (List<Map<String, Object>>) invoke(tools, bearer);
            }

            @Override public java.util.concurrent.CompletionStage<Map<String, Object>> call(
                    String name, Map<String, Object> arguments) throws Exception {
                return (java.util.concurrent.CompletionStage<Map<String, Object>>)
                        invoke(call, bearer, name, arguments);
            }

            @Override public Runnable changes(Consumer<Map<String, Object>> listChanged)
                    throws Exception {
                // A plugin source without changes reports none, like Source's default.
                return changes == null ? null : (Runnable) invoke(changes, bearer, listChanged);
            }
        };
    }

    /**
     * The first interface, walking up the superclasses, that has a {@code tools}
     * method; the class itself when none has.
     */
    private static Class<?> declaring(Class<?> type) {
        // From the class up through each superclass, looking only at the interfaces each one lists
        // directly.
        for (var at = type; at != null; at = at.getSuperclass()) {
            for (var i : at.getInterfaces()) {
                try {
                    // getMethod also finds tools inherited from a superinterface, so the first
                    // directly listed interface that has it is returned.
                    i.getMethod("tools");
                    return i;
                } catch (NoSuchMethodException skip) {
                    // The next one may declare it, or the object's class.
                }
            }
        }
        // No interface found: the methods are read from the class itself.
        return type;
    }

    private static Object invoke(java.lang.reflect.Method method, Object on, Object... with)
            throws Exception {
        try {
            // The target's own Exception is unwrapped, so callers see the tool's failure rather
            // than the reflective wrapper.
            return method.invoke(on, with);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A cause that is an Error, not an Exception, is not unwrapped; the
            // InvocationTargetException is thrown instead.
            throw e.getCause() instanceof Exception failure ? failure : e;
        }
    }

    private static String cause(Throwable throwable) {
        // Example: an InvocationTargetException wrapping IllegalStateException("no world") gives
        // "IllegalStateException: no world".
        var cause = throwable instanceof java.lang.reflect.InvocationTargetException
                && throwable.getCause() != null ? throwable.getCause() : throwable;
        return cause.getMessage() == null ? cause.getClass().getSimpleName()
                : cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }

    /** Who provides what: the owner's own first, each plugin's after. */
    private Map<String, Source> sources() {
        // Insertion order puts the owner first and plugins in the given order; that order decides
        // which source keeps a shared name.
        var sources = new LinkedHashMap<String, Source>();
        sources.put(owner, own);
        for (var plugin : plugins) {
            var source = source(plugin);
            if (source != null) sources.put(plugin, source);
        }
        return sources;
    }

    /**
     * Every source's tools by name, with the source that runs each. The first to use a
     * name keeps it; a later one is reported and not offered.
     */
    private Map<String, Map.Entry<Tool, Source>> offered() {
        // Rebuilt on every list and call, asking each source's tools() again.
        var offered = new LinkedHashMap<String, Map.Entry<Tool, Source>>();
        for (var entry : sources().entrySet()) {
            var owner = entry.getKey();
            var source = entry.getValue();
            try {
                for (var declared : source.tools()) {
                    // All three fields must have these types. An entry missing any is skipped and
                    // reported by its name, which may be null.
                    if (!(declared.get("name") instanceof String name)
                            || !(declared.get("description") instanceof String description)
                            || !(declared.get("inputSchema") instanceof Map<?, ?> schema)) {
                        once(owner + " lists a tool without a name, a description and a schema: "
                                + declared.get("name"));
                        continue;
                    }
                    // putIfAbsent returns the earlier entry when the name is taken, so the earlier
                    // source keeps it.
                    if (offered.putIfAbsent(name, Map.entry(
                            new Tool(name, description, (Map<String, Object>) schema), source))
                            != null) {
                        once(owner + "'s tool '" + name + "' has the name of another, and isn't offered.");
                    }
                }
            } catch (Exception | LinkageError e) {
                // One source failing drops only the tools it hadn't listed yet; those already
                // added stay offered.
                once(owner + "'s tools couldn't be listed: " + cause(e));
            }
        }
        return offered;
    }

    @Override
    public Runnable changes(Consumer<Map<String, Object>> listChanged) {
        var stops = new ArrayList<Runnable>();
        // Each source, the owner included, is asked once; one that throws is reported and left
        // out.
        for (var entry : sources().entrySet()) try {
            var stop = entry.getValue().changes(listChanged);
            if (stop != null) stops.add(stop);
        } catch (Exception | LinkageError e) {
            once(entry.getKey() + " couldn't be asked to tell of changes: " + cause(e));
        }
        // The Runnable returned stops every source that handed back a stopper.
        return () -> {
            for (var stop : stops) try {
                stop.run();
            } catch (RuntimeException | LinkageError ignored) {
                // A source failing to stop is no business of the caller's.
            }
        };
    }

    @Override
    public List<Tool> list() {
        // In offered's order, the owner's tools first.
        return offered().values().stream().map(Map.Entry::getKey).toList();
    }

    @Override
    public Result call(String name, Map<String, Object> arguments) {
        // Logged only after the call finishes or is given up on.
        var result = run(name, arguments);
        // The arguments are logged too, cut to 200 characters.
        var given = arguments.toString();
        // Example: arguments of 250 characters appear as their first 197 and "...", 200 in all.
        logger.info("Tool " + name + " "
                + (given.length() > 200 ? given.substring(0, 197) + "..." : given)
                + ": " + (result.error() ? "refused: " + result.text() : "done"));
        return result;
    }

    private Result run(String name, Map<String, Object> arguments) {
        // The tool is run by whichever source holds its name in the table as rebuilt now.
        var offered = offered().get(name);
        if (offered == null) return Result.refused("There's no tool '" + name + "'.");
        // The answer comes back as a plain map: text, structured, error and picture.
        Map<String, Object> done;
        try {
            // Only the start of the call runs on the main thread; the wait for its stage happens
            // here, so the main thread isn't held while it waits.
            var pending = main.call(() -> offered.getValue().call(name, arguments));
            if (pending == null) return Result.refused("The tool '" + name + "' gave no answer.");
            // Waited for no longer than waitSeconds; the work goes on if it takes longer.
            done = pending.toCompletableFuture().get(waitSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException stuck) {
            // An error Result whose structured part has error "not done" and done false.
            return new Result(true, java.util.Map.of("error", "not done", "done", false),
                    "'" + name + "' isn't done after " + waitSeconds + " seconds. It's still "
                    + "running on the server; ask for its status before running it again.");
        } catch (InterruptedException interrupted) {
            // The interrupt status is restored for the caller.
            Thread.currentThread().interrupt();
            return Result.refused("The server stopped before '" + name + "' was done.");
        } catch (Exception | LinkageError e) {
            // An ExecutionException from the stage is unwrapped, so the log and the message show
            // the tool's own failure.
            var saying = e instanceof java.util.concurrent.ExecutionException
                    && e.getCause() != null ? e.getCause() : e;
            logger.log(java.util.logging.Level.SEVERE, "The tool '" + name + "' failed", saying);
            return Result.refused("The tool '" + name + "' failed: " + cause(saying) + ". "
                    + "See the server log.");
        }
        // text and structured are required. error is optional and counts only when it is Boolean
        // true; picture is optional too.
        if (done == null || !(done.get("text") instanceof String text)
                || !(done.get("structured") instanceof Map<?, ?> structured)) {
            return Result.refused("The tool '" + name + "' gave an answer that isn't a result.");
        }
        // A picture crosses as bytes; an empty one counts as none.
        return new Result(Boolean.TRUE.equals(done.get("error")),
                (Map<String, Object>) structured, text,
                done.get("picture") instanceof byte[] picture && picture.length > 0 ? picture : null);
    }

}
