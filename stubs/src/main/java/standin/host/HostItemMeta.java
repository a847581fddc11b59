// Stand-in host: the plain ItemMeta behind every ItemStack (org.bukkit.inventory.meta.ItemMeta):
// a display name, lore, model data and unbreakable.
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

public class HostItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private boolean unbreakable;

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    /**
     * An empty list is kept as it is, so getLore returns an empty list and equals tells it apart
     * from no lore; Bukkit's meta stores null for an empty list.
     */
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    /** Nothing set at all, so a stack carrying this meta counts as having none. */
    boolean isBlank() {
        return displayName == null && !hasLore() && customModelData == null && !unbreakable;
    }

    @Override
    public HostItemMeta clone() {
        try {
            HostItemMeta copy = (HostItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostItemMeta m) || m.getClass() != getClass()) return false;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && unbreakable == m.unbreakable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, unbreakable);
    }

    @Override
    public String toString() {
        return "UNSPECIFIC_META:{" + (displayName == null ? "" : "display-name=" + displayName)
                + (lore == null ? "" : ", lore=" + lore) + "}";
    }
}
