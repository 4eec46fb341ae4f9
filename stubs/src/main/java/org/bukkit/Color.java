// Stand-in for the Paper server API: org.bukkit.Color, an ARGB colour.
package org.bukkit;

public final class Color {

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    public static Color fromRGB(int red, int green, int blue) {
        return fromARGB(255, red, green, blue);
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) {
            throw new IllegalArgumentException("Not an RGB value: " + rgb);
        }
        return new Color(0xFF000000 | rgb);
    }

    public int asARGB() {
        return argb;
    }

    public int asRGB() {
        return argb & 0xFFFFFF;
    }

    private static int channel(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Colour channel out of range: " + value);
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }

    @Override
    public String toString() {
        // Bukkit's Color prints in another form, while here fromRGB(16, 32, 48) prints as
        // #FF102030, with alpha first.
        return String.format("#%08X", argb);
    }
}
