// Stand-in for org.bukkit.persistence.PersistentDataType (Paper 1.20/1.21 API): the primitive
// types a container stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    /**
     * Only BYTE here; Bukkit also declares INTEGER, STRING and more.
     */
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {

        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() { return primitiveType; }

        @Override
        public P toPrimitive(P complex, PersistentDataAdapterContext context) { return complex; }
    }
}
