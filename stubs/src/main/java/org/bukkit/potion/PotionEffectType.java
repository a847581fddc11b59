// Stand-in for org.bukkit.potion.PotionEffectType (Paper 1.20/1.21 API, a class with constants).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;

public abstract class PotionEffectType {

    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    /**
     * Only four effect types are defined in this stub, unlike the real class, which has a constant
     * for each vanilla effect.
     */
    public static final PotionEffectType REGENERATION = register(10, "regeneration");
    public static final PotionEffectType FIRE_RESISTANCE = register(12, "fire_resistance");
    public static final PotionEffectType BLINDNESS = register(15, "blindness");
    public static final PotionEffectType ABSORPTION = register(22, "absorption");

    private static PotionEffectType register(int id, String key) {
        PotionEffectType type = new Plain(id, NamespacedKey.minecraft(key));
        BY_NAME.put(key, type);
        return type;
    }

    private static final class Plain extends PotionEffectType {
        Plain(int id, NamespacedKey key) {
            super(id, key);
        }
    }

    private final int id;
    private final NamespacedKey key;

    protected PotionEffectType(int id, NamespacedKey key) {
        this.id = id;
        this.key = key;
    }

    public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }

    @Override
    public String toString() {
        return "PotionEffectType[" + id + ", " + getName() + "]";
    }
}
