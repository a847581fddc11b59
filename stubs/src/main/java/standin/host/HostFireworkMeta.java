// Stand-in host: FireworkMeta (org.bukkit.inventory.meta.FireworkMeta), effects and power.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

public final class HostFireworkMeta extends HostItemMeta implements FireworkMeta {

    private List<FireworkEffect> effects = new ArrayList<>();
    /**
     * Power starts at 1 here, so a fresh meta reports 1; Bukkit's own firework meta starts at 0.
     */
    private int power = 1;

    @Override
    public void addEffect(FireworkEffect effect) {
        if (effect == null) throw new IllegalArgumentException("FireworkEffect cannot be null");
        effects.add(effect);
    }

    @Override public List<FireworkEffect> getEffects() { return List.copyOf(effects); }
    @Override public int getPower() { return power; }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than zero or greater than 255");
        this.power = power;
    }

    @Override
    boolean isBlank() {
        return super.isBlank() && effects.isEmpty() && power == 1;
    }

    @Override
    public HostFireworkMeta clone() {
        HostFireworkMeta copy = (HostFireworkMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof HostFireworkMeta f && effects.equals(f.effects) && power == f.power;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + effects.hashCode() + power;
    }
}
