// Stand-in host: block data (org.bukkit.block.data.BlockData) for one material, with the shapes
// the plug-in reads: RespawnAnchor (charges 0-4) for respawn anchors, Openable for doors,
// trapdoors and gates, Rotatable for standing signs, skulls and heads.
package standin.host;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.RespawnAnchor;

public class HostBlockData implements BlockData {

    protected final Material material;

    HostBlockData(Material material) {
        this.material = material;
    }

    /** The data a freshly placed block of that material has. */
    public static HostBlockData of(Material material) {
        String name = material.name();
        if (material == Material.RESPAWN_ANCHOR) return new Anchor(material);
        if (name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_FENCE_GATE")) return new Open(material);
        // Wall skulls and wall heads also end in _SKULL or _HEAD, so they get a rotation here; in
        // the game they carry a facing instead.
        if ((name.endsWith("_SIGN") && !name.endsWith("_WALL_SIGN") && !name.endsWith("_HANGING_SIGN"))
                || name.endsWith("_SKULL") || name.endsWith("_HEAD")) {
            return new Rotated(material);
        }
        return new HostBlockData(material);
    }

    @Override public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        String state = state();
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + (state.isEmpty() ? "" : "[" + state + "]");
    }

    protected String state() {
        return "";
    }

    @Override
    public HostBlockData clone() {
        try {
            return (HostBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData data && data.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() { return getAsString().hashCode(); }

    @Override
    public String toString() { return "HostBlockData{" + getAsString() + "}"; }

    /** Respawn anchor: 0 to 4 charges. */
    static final class Anchor extends HostBlockData implements RespawnAnchor {
        private int charges;

        Anchor(Material material) {
            super(material);
        }

        @Override public int getCharges() { return charges; }

        @Override
        public void setCharges(int charges) {
            if (charges < 0 || charges > getMaximumCharges()) {
                throw new IllegalArgumentException("charges must be between 0 and " + getMaximumCharges() + ": " + charges);
            }
            this.charges = charges;
        }

        @Override public int getMaximumCharges() { return 4; }
        @Override protected String state() { return "charges=" + charges; }
    }

    /** Door, trapdoor or gate: open or shut. */
    static final class Open extends HostBlockData implements Openable {
        private boolean open;

        Open(Material material) {
            super(material);
        }

        @Override public boolean isOpen() { return open; }
        @Override protected String state() { return "open=" + open; }
    }

    /** Standing sign, skull or head: one of the sixteen rotations. */
    static final class Rotated extends HostBlockData implements Rotatable {
        private BlockFace rotation = BlockFace.SOUTH;

        Rotated(Material material) {
            super(material);
        }

        @Override
        public void setRotation(BlockFace rotation) {
            if (rotation == null || rotation == BlockFace.UP || rotation == BlockFace.DOWN || rotation == BlockFace.SELF) {
                throw new IllegalArgumentException("Invalid face " + rotation);
            }
            this.rotation = rotation;
        }

        /**
         * Gives the face name (rotation=south); the game's state string gives rotation as a number
         * from 0 to 15.
         */
        @Override protected String state() { return "rotation=" + rotation.name().toLowerCase(Locale.ROOT); }
    }
}
