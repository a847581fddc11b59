// Stand-in for ProtocolLib's StructureModifier: a packet's fields of one type, by index in
// declaration order (here slots of the PacketContainer, which writes land in).
package com.comphenix.protocol.reflect;

public class StructureModifier<T> {

    private final Object[] slots;

    public StructureModifier(Object[] slots) {
        this.slots = slots;
    }

    /** Throws when the packet has no such field, as ProtocolLib does. */
    @SuppressWarnings("unchecked")
    public T read(int fieldIndex) throws FieldAccessException {
        check(fieldIndex);
        return (T) slots[fieldIndex];
    }

    /** Null when the packet has no such field. */
    public T readSafely(int fieldIndex) throws FieldAccessException {
        return fieldIndex >= 0 && fieldIndex < slots.length ? read(fieldIndex) : null;
    }

    public StructureModifier<T> write(int fieldIndex, T value) throws FieldAccessException {
        check(fieldIndex);
        slots[fieldIndex] = value;
        return this;
    }

    private void check(int i) {
        if (i < 0 || i >= slots.length) {
            throw new FieldAccessException("No field with index " + i + " (of " + slots.length + ")");
        }
    }
}
