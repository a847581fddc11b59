// Stand-in for org.bukkit.FireworkEffect (Paper 1.20/1.21 API): a firework burst and its builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {

    public enum Type {
        BALL,
        BALL_LARGE
    }

    public static final class Builder {
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {
        }

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("Cannot have null type");
            this.type = type;
            return this;
        }
        public Builder withFlicker() { flicker = true; return this; }
        public Builder withTrail() { trail = true; return this; }
        /**
         * Null colours are not rejected here as Bukkit's builder rejects them with
         * IllegalArgumentException; a null one only fails later, in build's List.copyOf.
         */
        public Builder withColor(Color... colors) { for (Color c : colors) this.colors.add(c); return this; }
        /**
         * A null fade colour is accepted here, unlike Bukkit, which throws
         * IllegalArgumentException; build then fails in List.copyOf.
         */
        public Builder withFade(Color color) { fadeColors.add(color); return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Cannot make FireworkEffect without any color");
            return new FireworkEffect(flicker, trail, List.copyOf(colors), List.copyOf(fadeColors), type);
        }
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker;
        this.trail = trail;
        this.colors = colors;
        this.fadeColors = fadeColors;
        this.type = type;
    }

    public static Builder builder() { return new Builder(); }
    public Type getType() { return type; }

    @Override
    public String toString() {
        return "FireworkEffect{type=" + type + ", colors=" + colors + ", fade=" + fadeColors + ", flicker=" + flicker + ", trail=" + trail + "}";
    }
}
