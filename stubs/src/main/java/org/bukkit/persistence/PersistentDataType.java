/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.persistence;

import java.util.function.Function;

public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = of(Integer.class, Integer.class, v -> v, v -> v);
    PersistentDataType<Long, Long> LONG = of(Long.class, Long.class, v -> v, v -> v);
    PersistentDataType<Double, Double> DOUBLE = of(Double.class, Double.class, v -> v, v -> v);
    PersistentDataType<String, String> STRING = of(String.class, String.class, v -> v, v -> v);
    PersistentDataType<Byte, Boolean> BOOLEAN = of(Byte.class, Boolean.class, v -> (byte) (v ? 1 : 0), v -> v != 0);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    /**
     * Spigot's conversion methods also take a PersistentDataAdapterContext argument; this stub's
     * take only the value.
     */
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    private static <P, C> PersistentDataType<P, C> of(Class<P> primitive, Class<C> complex,
                                                     Function<C, P> toPrimitive, Function<P, C> fromPrimitive) {
        return new PersistentDataType<>() {
            public Class<P> getPrimitiveType() { return primitive; }
            public Class<C> getComplexType() { return complex; }
            public P toPrimitive(C value) { return toPrimitive.apply(value); }
            public C fromPrimitive(P value) { return fromPrimitive.apply(value); }
        };
    }
}
