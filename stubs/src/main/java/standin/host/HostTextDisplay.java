// Stand-in host: a text display (org.bukkit.entity.TextDisplay), a floating line of text with no box.
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public final class HostTextDisplay extends HostEntity implements TextDisplay {

    private volatile String text;
    private volatile Billboard billboard = Billboard.FIXED;

    HostTextDisplay(HostWorld world, Location at) {
        super(world, at, null);
        setGravity(false);
    }

    @Override public EntityType getType() { return EntityType.TEXT_DISPLAY; }
    @Override public double getWidth() { return 0.0; }
    @Override public double getHeight() { return 0.0; }
    @Override public String getText() { return text; }
    @Override public void setText(String text) { this.text = text; }
    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
}
