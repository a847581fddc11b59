// Stand-in host: the plain ItemMeta behind every ItemStack (org.bukkit.inventory.meta.ItemMeta):
// a display name, lore, flags, model data, unbreakable and persistent data.
package standin.host;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class HostItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private HostDataContainer data = new HostDataContainer();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public void addItemFlags(ItemFlag... itemFlags) { for (ItemFlag f : itemFlags) flags.add(f); }
    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Nothing set at all, so a stack carrying this meta counts as having none. */
    boolean isBlank() {
        return displayName == null && !hasLore() && customModelData == null && flags.isEmpty() && !unbreakable && data.isEmpty();
    }

    @Override
    public HostItemMeta clone() {
        try {
            HostItemMeta copy = (HostItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostItemMeta m) || m.getClass() != getClass()) return false;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && flags.equals(m.flags)
                && unbreakable == m.unbreakable && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, flags, unbreakable, data);
    }

    @Override
    public String toString() {
        return "UNSPECIFIC_META:{" + (displayName == null ? "" : "display-name=" + displayName)
                + (lore == null ? "" : ", lore=" + lore) + (flags.isEmpty() ? "" : ", flags=" + flags) + "}";
    }
}
