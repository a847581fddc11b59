// Stand-in for org.bukkit.Color (Paper 1.20/1.21 API): an RGB colour with the named constants.
package org.bukkit;

/**
 * Keeps three of Bukkit's named colours and no getRed, getGreen or getBlue accessors, which
 * Bukkit's Color has.
 */
public final class Color {

    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color ORANGE = fromRGB(0xFFA500);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
            throw new IllegalArgumentException("Colour component out of range: " + red + "," + green + "," + blue);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public int asRGB() { return red << 16 | green << 8 | blue; }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.asRGB() == asRGB(); }

    @Override
    public int hashCode() { return asRGB() ^ Color.class.hashCode(); }

    @Override
    public String toString() { return "Color:[rgb0x" + Integer.toHexString(asRGB()).toUpperCase() + "]"; }
}
