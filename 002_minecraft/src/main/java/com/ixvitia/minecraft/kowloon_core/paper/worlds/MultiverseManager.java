/*
 * Runs this plugin's world requests against Multiverse-Core through reflection: game mode and
 * difficulty, the list of unloaded worlds, and creating, loading, unloading and deleting. The
 * constructor resolves every method and checks its return type, and the other methods only invoke
 * what it found. Each call first fetches the live world manager through manager(), which is null
 * while Multiverse-Core isn't loaded. Requests go through attempt, which turns Multiverse-Core's
 * attempt object into an Outcome; load and unload then also set whether the world loads at startup
 * and save the config. After construction, failures are returned as empty, false or failed results
 * instead of being thrown.
 */
package com.ixvitia.minecraft.kowloon_core.paper.worlds;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.World;

/**
 * Worlds, asked of Multiverse-Core by reflection, since this plugin doesn't build against it.
 *
 * <p>Every method used is looked up, and what it returns checked, once in the constructor, so a
 * Multiverse-Core that no longer fits fails there and not in the middle of a request.
 */
public final class MultiverseManager implements WorldManager {

  /** Multiverse-Core's plugin, asked after by name. */
  public static final String PLUGIN = "Multiverse-Core";
  /** Its API class, looked up by name. */
  public static final String API = "org.mvplugins.multiverse.core.MultiverseCoreApi";

  /**
   * Set only in the constructor and only invoked afterward; several are named for their use, such
   * as named, the static worldName factory of the create options.
   */
  private final Method isLoaded;
  private final Method get;
  private final Method getWorldManager;
  private final Method getWorld;
  private final Method isEmpty;
  private final Method value;
  private final Method getGameMode;
  private final Method setGameMode;
  private final Method isSuccess;
  private final Method save;
  private final Method isWorld;
  private final Method worldByName;
  private final Method loadedByName;
  private final Method createWorld;
  private final Method loadWorld;
  private final Method unloadWorld;
  private final Method deleteWorld;
  private final Method named;
  private final Method generator;
  private final Method seed;
  private final Method generateStructures;
  private final Method useSpawnAdjust;
  private final Method unloading;
  private final Method deleting;
  private final Method attemptSucceeded;
  private final Method failureReason;
  private final Method failureMessage;
  private final Method formatted;
  private final Method setAutoLoad;
  private final Method getDifficulty;
  private final Method setDifficulty;
  private final Method unloadedWorlds;
  private final Method getName;
  private final Method getGenerator;

  MultiverseManager(ClassLoader loader, String api) throws ReflectiveOperationException {
    // Initializing the class runs its static initializer before any method is looked up.
    Class<?> core = Class.forName(api, true, loader);
    // isLoaded and get are later invoked with a null target, so they have to be static on the API
    // class.
    isLoaded = core.getMethod("isLoaded");
    get = core.getMethod("get");
    getWorldManager = core.getMethod("getWorldManager");

    // The manager's class comes from the getter's declared return type, so it is never named here.
    Class<?> manager = getWorldManager.getReturnType();
    getWorld = manager.getMethod("getWorld", World.class);
    // writes changed world settings to Multiverse-Core's config
    save = manager.getMethod("saveWorldsConfig");

    // the option type a world lookup returns
    Class<?> option = getWorld.getReturnType();
    isEmpty = option.getMethod("isEmpty");
    // Invoked only once isEmpty has said false, in in().
    value = option.getMethod("get");

    // the world type that option holds
    Class<?> world = held(getWorld);
    // The class holding these methods is the type argument of getWorld(World)'s generic return
    // type.
    getGameMode = world.getMethod("getGameMode");
    setGameMode = world.getMethod("setGameMode", GameMode.class);
    // Found on setGameMode's result type; the check below requires setAutoLoad to return that same
    // type, so isSuccess fits both.
    isSuccess = setGameMode.getReturnType().getMethod("isSuccess");
    setAutoLoad = world.getMethod("setAutoLoad", boolean.class);
    getDifficulty = world.getMethod("getDifficulty");
    setDifficulty = world.getMethod("setDifficulty", Difficulty.class);
    getName = world.getMethod("getName");
    getGenerator = world.getMethod("getGenerator");
    unloadedWorlds = manager.getMethod("getUnloadedWorlds");

    // lookups by name, and the requests themselves
    isWorld = manager.getMethod("isWorld", String.class);
    worldByName = manager.getMethod("getWorld", String.class);
    loadedByName = manager.getMethod("getLoadedWorld", String.class);
    loadWorld = manager.getMethod("loadWorld", String.class);
    // Matched by the options class's simple name, since its full name isn't known here.
    createWorld = taking(manager, "createWorld", "CreateWorldOptions");
    unloadWorld = taking(manager, "unloadWorld", "UnloadWorldOptions");
    deleteWorld = taking(manager, "deleteWorld", "DeleteWorldOptions");

    // the options each request takes, and the attempt each returns
    Class<?> creating = createWorld.getParameterTypes()[0];
    // worldName is invoked with a null target, so it is a static factory; generator, seed and the
    // others are invoked on the options, and each result becomes the new options.
    named = creating.getMethod("worldName", String.class);
    generator = creating.getMethod("generator", String.class);
    seed = creating.getMethod("seed", long.class);
    generateStructures = creating.getMethod("generateStructures", boolean.class);
    useSpawnAdjust = creating.getMethod("useSpawnAdjust", boolean.class);
    // Unload options take the type a loaded-world lookup holds, and delete options the type a
    // lookup of any known world holds; the two may differ.
    unloading = unloadWorld.getParameterTypes()[0].getMethod("world", held(loadedByName));
    deleting = deleteWorld.getParameterTypes()[0].getMethod("world", held(worldByName));
    // Taken from createWorld, and the check below requires loadWorld, unloadWorld and deleteWorld
    // to return the same class, so attemptSucceeded and the failure methods fit all four.
    Class<?> attempt = createWorld.getReturnType();
    attemptSucceeded = attempt.getMethod("isSuccess");
    failureReason = attempt.getMethod("getFailureReason");
    failureMessage = attempt.getMethod("getFailureMessage");
    formatted = failureMessage.getReturnType().getMethod("formatted");

    // what each of them hands back; one that changed fails here, once
    if (!(isLoaded.getReturnType() == boolean.class
        && getGameMode.getReturnType() == GameMode.class
        && isSuccess.getReturnType() == boolean.class
        && setAutoLoad.getReturnType() == setGameMode.getReturnType()
        && isWorld.getReturnType() == boolean.class
        && attemptSucceeded.getReturnType() == boolean.class
        && loadWorld.getReturnType() == attempt
        && unloadWorld.getReturnType() == attempt
        && deleteWorld.getReturnType() == attempt
        && worldByName.getReturnType() == option
        && loadedByName.getReturnType() == option
        && getName.getReturnType() == String.class
        && getGenerator.getReturnType() == String.class
        && Collection.class.isAssignableFrom(unloadedWorlds.getReturnType()))) {
      // NoSuchMethodException is a ReflectiveOperationException, so a changed return type reaches
      // the caller the same way as a missing method.
      throw new NoSuchMethodException("a method of " + api + " doesn't return what it did");
    }
  }

  /** What a lookup of Multiverse-Core holds, found from Java's signature for it. */
  private static Class<?> held(Method lookup) throws NoSuchMethodException {
    // Only a return type with exactly one type argument that is a plain class passes; a raw type,
    // a wildcard or a type variable makes it throw.
    if (lookup.getGenericReturnType() instanceof ParameterizedType type
        && type.getActualTypeArguments().length == 1
        && type.getActualTypeArguments()[0] instanceof Class<?> held) {
      return held;
    }
    throw new NoSuchMethodException(lookup.getName() + " of "
        + lookup.getDeclaringClass().getName() + " doesn't say what it holds");
  }

  /** The method of that name that takes only an options object of that simple class name. */
  private static Method taking(Class<?> manager, String name, String options)
      throws NoSuchMethodException {
    // getMethods includes inherited public methods; the first match is returned, in an order the
    // JDK doesn't fix.
    for (Method method : manager.getMethods()) {
      if (method.getName().equals(name)
          && method.getParameterCount() == 1
          && method.getParameterTypes()[0].getSimpleName().equals(options)) {
        return method;
      }
    }
    throw new NoSuchMethodException(manager.getName() + "." + name + "(" + options + ")");
  }

  @Override
  public String name() {
    return PLUGIN;
  }

  private Object in(Object option) throws ReflectiveOperationException {
    // A null or empty option gives null, which every caller reads as no such world.
    return option == null || (boolean) isEmpty.invoke(option) ? null : value.invoke(option);
  }

  private Object manager() throws ReflectiveOperationException {
    // get is called only when isLoaded reports true; each caller reads a null manager as
    // Multiverse-Core not being ready.
    return (boolean) isLoaded.invoke(null) ? getWorldManager.invoke(get.invoke(null)) : null;
  }

  @Override
  public Optional<GameMode> gameMode(World world) {
    try {
      Object manager = manager();
      Object held = manager == null ? null : in(getWorld.invoke(manager, world));
      // ofNullable makes a null game mode from Multiverse-Core read as unknown instead of failing.
      return held == null ? Optional.empty() : Optional.ofNullable((GameMode) getGameMode.invoke(held));
    } catch (ReflectiveOperationException | RuntimeException e) {
      return Optional.empty();
    }
  }

  @Override
  public Optional<Difficulty> difficulty(World world) {
    try {
      Object manager = manager();
      Object held = manager == null ? null : in(getWorld.invoke(manager, world));
      return held == null
          ? Optional.empty()
          : Optional.ofNullable((Difficulty) getDifficulty.invoke(held));
    } catch (ReflectiveOperationException | RuntimeException e) {
      return Optional.empty();
    }
  }

  @Override
  public boolean setDifficulty(World world, Difficulty difficulty) {
    try {
      Object manager = manager();
      Object held = manager == null ? null : in(getWorld.invoke(manager, world));
      // A world Multiverse-Core doesn't hold, or a change it reports as failed, returns false with
      // nothing saved.
      if (held == null || !(boolean) isSuccess.invoke(setDifficulty.invoke(held, difficulty))) {
        return false;
      }
      // The config is saved only after a reported success, so the new value lasts beyond this
      // call.
      save.invoke(manager);
      return true;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }

  @Override
  public boolean setGameMode(World world, GameMode mode) {
    try {
      Object manager = manager();
      Object held = manager == null ? null : in(getWorld.invoke(manager, world));
      if (held == null || !(boolean) isSuccess.invoke(setGameMode.invoke(held, mode))) {
        return false;
      }
      save.invoke(manager);
      return true;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }

  @Override
  public boolean knows(String world) {
    try {
      Object manager = manager();
      // A Multiverse-Core that isn't loaded and a call that fails both answer false, so the world
      // then counts as no manager's.
      return manager != null && (boolean) isWorld.invoke(manager, world);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }

  @Override
  public Map<String, String> unloaded() {
    Map<String, String> kept = new LinkedHashMap<>();
    try {
      Object manager = manager();
      if (manager == null) {
        return kept;
      }
      // The collection's order is kept; a repeated name keeps its first place in the map but takes
      // the later generator.
      for (Object world : (Collection<?>) unloadedWorlds.invoke(manager)) {
        String generator = (String) getGenerator.invoke(world);
        // only worlds with a generator are of interest
        if (generator != null && !generator.isBlank()) {
          kept.put((String) getName.invoke(world), generator);
        }
      }
    } catch (ReflectiveOperationException | RuntimeException e) {
      // whatever was gathered before the failure is still returned
    }
    return kept;
  }

  /** One request of Multiverse-Core's world manager, returning its attempt or {@code null}. */
  @FunctionalInterface
  private interface Asked {
    /**
     * A null result means the world wasn't found, which attempt words with its missing text.
     */
    Object of(Object manager) throws ReflectiveOperationException;
  }

  /**
   * Makes a request and turns its attempt into an outcome; a {@code null} attempt fails with
   * {@code missing}.
   */
  private Outcome attempt(String world, String missing, Asked asked) {
    // Every request ends in one of five results: no manager, no attempt, success,
    // Multiverse-Core's own failure, or an exception.
    try {
      Object manager = manager();
      if (manager == null) {
        return Outcome.failed("Multiverse-Core hasn't finished loading.");
      }
      Object attempt = asked.of(manager);
      if (attempt == null) {
        // Example: load of an unknown "void" gives "Multiverse-Core doesn't know 'void'."
        return Outcome.failed("Multiverse-Core " + missing + " '" + world + "'.");
      }
      if ((boolean) attemptSucceeded.invoke(attempt)) {
        return Outcome.DONE;
      }
      return Outcome.failed("Multiverse-Core said: " + why(attempt));
    } catch (ReflectiveOperationException | RuntimeException e) {
      // An exception thrown inside Multiverse-Core arrives wrapped in an
      // InvocationTargetException, so its cause is reported; an exception with no cause is
      // reported as it is.
      Throwable cause = e.getCause() == null ? e : e.getCause();
      return Outcome.failed("Multiverse-Core couldn't be asked: " + cause);
    }
  }

  /** A failed attempt's formatted message, or its failure reason when there's no message. */
  private String why(Object attempt) throws ReflectiveOperationException {
    try {
      // A failure while reading the message falls through to the reason, and a failure while
      // reading the reason goes up to attempt's catch.
      Object message = failureMessage.invoke(attempt);
      String said = message == null ? null : (String) formatted.invoke(message);
      if (said != null && !said.isBlank()) {
        return said;
      }
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      // falls back to the failure reason
    }
    // String.valueOf turns a null reason into "null" instead of throwing.
    return String.valueOf(failureReason.invoke(attempt));
  }

  @Override
  public Outcome create(String world, String generatorId, OptionalLong seedOrNone) {
    return attempt(world, "couldn't create",
        manager -> {
          // The options are reassigned after each builder call because each call returns the
          // options to use next; without a seed none is set here.
          Object options = named.invoke(null, world);
          options = generator.invoke(options, generatorId);
          if (seedOrNone.isPresent()) {
            options = seed.invoke(options, seedOrNone.getAsLong());
          }
          // no structures, and the spawn is left where the generator puts it
          options = generateStructures.invoke(options, false);
          options = useSpawnAdjust.invoke(options, false);
          return createWorld.invoke(manager, options);
        });
  }

  /** Tells Multiverse-Core whether to load a world when the server starts, and saves that. */
  private Outcome atStartup(String world, boolean load) {
    try {
      Object manager = manager();
      // Looked up among all known worlds, not just loaded ones, because after an unload the world
      // is no longer loaded.
      Object held = manager == null ? null : in(worldByName.invoke(manager, world));
      if (held == null || !(boolean) isSuccess.invoke(setAutoLoad.invoke(held, load))) {
        return Outcome.failed("Multiverse-Core wouldn't be told "
            + (load ? "to load" : "not to load") + " '" + world + "' when the server starts.");
      }
      // Saved only once Multiverse-Core has accepted the change.
      save.invoke(manager);
      return Outcome.DONE;
    } catch (ReflectiveOperationException | RuntimeException e) {
      Throwable cause = e.getCause() == null ? e : e.getCause();
      return Outcome.failed("Multiverse-Core couldn't be asked: " + cause);
    }
  }

  @Override
  public Outcome load(String world) {
    // isWorld is asked first so that an unknown name gives a null attempt and the "doesn't know"
    // message; if setting startup loading fails afterward, the outcome is failed although the
    // world did load.
    Outcome loaded = attempt(world, "doesn't know",
        manager -> (boolean) isWorld.invoke(manager, world)
            ? loadWorld.invoke(manager, world) : null);
    // a world loaded by hand loads again when the server starts
    return loaded.done() ? atStartup(world, true) : loaded;
  }

  @Override
  public Outcome unload(String world) {
    Outcome unloaded = attempt(world, "has no loaded world",
        manager -> {
          // Only a loaded world is looked up here, so a world Multiverse-Core knows but hasn't
          // loaded gives "has no loaded world".
          Object loaded = in(loadedByName.invoke(manager, world));
          return loaded == null ? null : unloadWorld.invoke(manager, unloading.invoke(null, loaded));
        });
    // a world unloaded by hand stays that way on the next start of the server, too
    return unloaded.done() ? atStartup(world, false) : unloaded;
  }

  @Override
  public Outcome delete(String world) {
    return attempt(world, "doesn't know",
        manager -> {
          // Any known world, loaded or not, is handed to delete; unlike load and unload, nothing
          // about startup is set afterward.
          Object known = in(worldByName.invoke(manager, world));
          return known == null ? null : deleteWorld.invoke(manager, deleting.invoke(null, known));
        });
  }
}
