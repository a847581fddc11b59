// Stand-in host: a PersistentDataContainer (org.bukkit.persistence.PersistentDataContainer) kept
// in memory, values checked against the type they were stored with.
package standin.host;

import java.util.LinkedHashMap;
import java.util.Map;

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
        // A null key gives false here, where Bukkit rejects a null key or type with
        // IllegalArgumentException.
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }
}
