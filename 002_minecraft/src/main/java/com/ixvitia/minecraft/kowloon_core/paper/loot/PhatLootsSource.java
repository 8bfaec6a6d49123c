/*
 * Adapts PhatLoots to LootSource through reflection. The constructor loads three classes through
 * the plugin's class loader. It checks each method and field it needs for static modifier, return
 * type or field type, and throws a ReflectiveOperationException on any mismatch, so LootSources
 * can reject the version. At run time, has, shared and loot each look the loot up by name through
 * getPhatLoot. Any failure of an invoked call comes out as an IllegalStateException, which
 * LootListener catches.
 */
package com.ixvitia.minecraft.kowloon_core.paper.loot;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * PhatLoots as a loot source, reached by reflection through the plugin's class
 * loader so that it need not be present at compile time.
 */
public final class PhatLootsSource implements LootSource {
    public static final String PLUGIN = "PhatLoots";
    public static final String PACKAGE = "com.codisimus.plugins.phatloots";

    private final Method getPhatLoot;
    private final Method getChest;
    private final Method rollForChestLoot;
    private final Field global;

    PhatLootsSource(ClassLoader loader, String inPackage) throws ReflectiveOperationException {
        // initialize true runs the classes' static initializers here, so a LinkageError surfaces
        // while the source is built rather than on a later call.
        var api = Class.forName(inPackage + ".PhatLootsAPI", true, loader);
        var chest = Class.forName(inPackage + ".PhatLootChest", true, loader);
        var phatLoot = Class.forName(inPackage + ".PhatLoot", true, loader);
        // Each member must have the expected shape, or this version isn't usable.
        getPhatLoot = isStatic(api.getMethod("getPhatLoot", String.class));
        if (!phatLoot.isAssignableFrom(getPhatLoot.getReturnType())) {
            throw new NoSuchMethodException("getPhatLoot gives a "
                    + getPhatLoot.getReturnType().getName());
        }
        getChest = isStatic(chest.getMethod("getChest", org.bukkit.block.Block.class));
        if (!chest.isAssignableFrom(getChest.getReturnType())) {
            throw new NoSuchMethodException("getChest gives a "
                    + getChest.getReturnType().getName());
        }
        rollForChestLoot =
                phatLoot.getMethod("rollForChestLoot", org.bukkit.entity.Player.class, chest);
        // getField finds only public fields, including inherited ones.
        global = phatLoot.getField("global");
        if (global.getType() != boolean.class || Modifier.isStatic(global.getModifiers())) {
            throw new NoSuchFieldException("global isn't a PhatLoot's own true or false");
        }
    }

    /**
     * Returns the method it checked, so a lookup can be checked inline.
     */
    private static java.lang.reflect.Method isStatic(java.lang.reflect.Method method)
            throws NoSuchMethodException {
        if (!Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(method.getName() + " isn't static");
        }
        return method;
    }

    private Object named(String name) {
        try {
            // Invoked with a null receiver because it was checked to be static; a null result
            // means there is no loot of that name.
            return getPhatLoot.invoke(null, name);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw failed("looking for the PhatLoot '" + name + "'", e);
        }
    }

    // Wraps a failed call, unwrapping the exception the invoked method threw.
    private static IllegalStateException failed(String doing, Exception e) {
        // An InvocationTargetException only wraps what the invoked method threw, so its cause
        // carries the useful message; any other exception is reported as it is.
        Throwable cause = e instanceof InvocationTargetException thrown && thrown.getCause() != null
                ? thrown.getCause()
                : e;
        return new IllegalStateException(
                "PhatLoots failed " + doing + ": " + cause, cause);
    }

    @Override
    public boolean has(String name) {
        return named(name) != null;
    }

    @Override
    public boolean shared(String name) {
        var phatLoot = named(name);
        try {
            // A name with no loot counts as not global.
            return phatLoot != null && global.getBoolean(phatLoot);
        } catch (IllegalAccessException e) {
            throw failed("reading whether '" + name + "' is global", e);
        }
    }

    @Override
    public boolean loot(String name, org.bukkit.block.Block container, org.bukkit.entity.Player player) {
        var phatLoot = named(name);
        if (phatLoot == null) {
            return false;
        }
        try {
            // getChest turns the block into the plugin's chest object, and rollForChestLoot gives
            // that chest's loot to the player.
            rollForChestLoot.invoke(phatLoot, player, getChest.invoke(null, container));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw failed("giving '" + name + "'", e);
        }
        return true;
    }
}
