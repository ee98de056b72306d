// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataType (in-memory test server).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    /**
     * Only these eight constants exist in this stub; Bukkit's interface also defines others such
     * as INTEGER_ARRAY, LONG_ARRAY and TAG_CONTAINER.
     */
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Short, Short> SHORT = new Primitive<>(Short.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Float, Float> FLOAT = new Primitive<>(Float.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new Primitive<>(byte[].class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    P toPrimitive(C complex, PersistentDataAdapterContext context);
    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;
        Primitive(Class<T> type) { this.type = type; }
        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
        @Override public T toPrimitive(T complex, PersistentDataAdapterContext context) { return complex; }
        @Override public T fromPrimitive(T primitive, PersistentDataAdapterContext context) { return primitive; }
    }
}
