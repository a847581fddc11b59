// Stand-in host: a block snapshot (org.bukkit.block.BlockState), and for signs the Sign state
// whose four lines live in the world beside the block until it is replaced.
package standin.host;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;

public class HostBlockState implements BlockState {

    protected final HostBlock block;
    protected HostBlockData data;

    HostBlockState(HostBlock block) {
        this.block = block;
        this.data = (HostBlockData) block.getBlockData();
    }

    static BlockState of(HostBlock block) {
        return block.getType().name().endsWith("_SIGN") ? new SignState(block) : new HostBlockState(block);
    }

    @Override public Material getType() { return data.getMaterial(); }

    @Override public boolean update() { return update(false); }
    @Override public boolean update(boolean force) { return update(force, true); }

    /** Writes the snapshot back; without force only while the block still has the snapshot's type. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != getType() && !force) return false;
        block.setBlockData(data, applyPhysics);
        return true;
    }

    /** A sign's snapshot: four lines of text. */
    static final class SignState extends HostBlockState implements Sign {
        private final String[] lines;

        SignState(HostBlock block) {
            super(block);
            String[] stored = ((HostWorld) block.getWorld()).signLines(block.getX(), block.getY(), block.getZ());
            this.lines = stored == null ? new String[] {"", "", "", ""} : stored.clone();
        }

        @Override public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            ((HostWorld) block.getWorld()).setSignLines(block.getX(), block.getY(), block.getZ(), Arrays.copyOf(lines, 4));
            return true;
        }
    }
}
