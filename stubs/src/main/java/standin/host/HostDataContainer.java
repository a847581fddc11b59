// Stand-in host: a PersistentDataContainer (org.bukkit.persistence.PersistentDataContainer) kept
// in memory, values checked against the type they were stored with.
package standin.host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class HostDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
        values.put(key, type.toPrimitive(value, this));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    @Override
    public synchronized boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public synchronized Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    @Override
    public synchronized void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public synchronized boolean isEmpty() { return values.isEmpty(); }

    synchronized HostDataContainer copy() {
        HostDataContainer copy = new HostDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof HostDataContainer other && values.equals(other.values);
    }

    @Override
    public synchronized int hashCode() { return values.hashCode(); }
}
