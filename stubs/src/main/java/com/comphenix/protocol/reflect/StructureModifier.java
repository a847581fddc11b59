// Stand-in for ProtocolLib's com.comphenix.protocol.reflect.StructureModifier: reads and writes the
// fields of one Java type in a packet, by index in declaration order. Here the fields are slots of
// the PacketContainer (see PacketContainer's layout per packet type).
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The fields of one type in a packet, by index. */
public class StructureModifier<T> {

    private final Object[] slots;
    private final String what;

    /** Wraps the slots of one field type (shared with the packet, so writes land in it). */
    public StructureModifier(Object[] slots, String what) {
        this.slots = slots;
        this.what = what;
    }

    /** The value at the index; throws when the packet has no such field. */
    @SuppressWarnings("unchecked")
    public T read(int fieldIndex) throws FieldAccessException {
        if (fieldIndex < 0 || fieldIndex >= slots.length) {
            throw new FieldAccessException("No field with index " + fieldIndex + " of type "
                    + what + " (the packet has " + slots.length + ")");
        }
        return (T) slots[fieldIndex];
    }

    /** The value at the index, or null when the packet has no such field. */
    public T readSafely(int fieldIndex) throws FieldAccessException {
        if (fieldIndex < 0 || fieldIndex >= slots.length) return null;
        return read(fieldIndex);
    }

    /** Sets the value at the index; throws when the packet has no such field. */
    public StructureModifier<T> write(int fieldIndex, T value) throws FieldAccessException {
        if (fieldIndex < 0 || fieldIndex >= slots.length) {
            throw new FieldAccessException("No field with index " + fieldIndex + " of type "
                    + what + " (the packet has " + slots.length + ")");
        }
        slots[fieldIndex] = value;
        return this;
    }

    /** Sets the value when the field exists, and does nothing otherwise. */
    public StructureModifier<T> writeSafely(int fieldIndex, T value) throws FieldAccessException {
        if (fieldIndex >= 0 && fieldIndex < slots.length) slots[fieldIndex] = value;
        return this;
    }

    /** The number of fields of this type. */
    public int size() {
        return slots.length;
    }

    /** Every field value in order. */
    @SuppressWarnings("unchecked")
    public List<T> getValues() throws FieldAccessException {
        List<T> out = new ArrayList<>(slots.length);
        for (Object o : slots) out.add((T) o);
        return Collections.unmodifiableList(out);
    }
}
