// Stand-in for org.bukkit.potion.PotionEffectType (Paper 1.20/1.21 API, a class with constants).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;

public abstract class PotionEffectType {

    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register(1, "speed");
    public static final PotionEffectType SLOWNESS = register(2, "slowness");
    public static final PotionEffectType HASTE = register(3, "haste");
    public static final PotionEffectType MINING_FATIGUE = register(4, "mining_fatigue");
    public static final PotionEffectType STRENGTH = register(5, "strength");
    public static final PotionEffectType INSTANT_HEALTH = register(6, "instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = register(7, "instant_damage");
    public static final PotionEffectType JUMP_BOOST = register(8, "jump_boost");
    public static final PotionEffectType NAUSEA = register(9, "nausea");
    public static final PotionEffectType REGENERATION = register(10, "regeneration");
    public static final PotionEffectType RESISTANCE = register(11, "resistance");
    public static final PotionEffectType FIRE_RESISTANCE = register(12, "fire_resistance");
    public static final PotionEffectType WATER_BREATHING = register(13, "water_breathing");
    public static final PotionEffectType INVISIBILITY = register(14, "invisibility");
    public static final PotionEffectType BLINDNESS = register(15, "blindness");
    public static final PotionEffectType NIGHT_VISION = register(16, "night_vision");
    public static final PotionEffectType WEAKNESS = register(18, "weakness");
    public static final PotionEffectType POISON = register(19, "poison");
    public static final PotionEffectType WITHER = register(20, "wither");
    public static final PotionEffectType ABSORPTION = register(22, "absorption");
    public static final PotionEffectType GLOWING = register(24, "glowing");
    public static final PotionEffectType LEVITATION = register(25, "levitation");
    public static final PotionEffectType SLOW_FALLING = register(28, "slow_falling");
    public static final PotionEffectType DARKNESS = register(33, "darkness");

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

    public NamespacedKey getKey() { return key; }
    @Deprecated
    public int getId() { return id; }
    public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }

    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    public static PotionEffectType[] values() {
        return BY_NAME.values().toArray(new PotionEffectType[0]);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + id + ", " + getName() + "]";
    }
}
