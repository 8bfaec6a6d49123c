/* Stand-in for the Paper server API: the type of a persistent value. */
package org.bukkit.persistence;

/**
 * Keeps only the complex class; Paper's types also convert to and from primitives.
 */
public record PersistentDataType<P, C>(Class<C> complexType) {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<Double, Double> DOUBLE = new PersistentDataType<>(Double.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<int[], int[]> INTEGER_ARRAY = new PersistentDataType<>(int[].class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class);
}
