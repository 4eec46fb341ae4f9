// Stand-in for the Paper server API: a world border, as the player it is sent to sees it.
package standin;

import java.util.Locale;

import org.bukkit.WorldBorder;

final class StandInWorldBorder implements WorldBorder {

    private double centerX;
    private double centerZ;
    private double size = 59_999_968;
    private int warningDistance = 5;

    @Override
    public void setCenter(double x, double z) {
        // Any coordinates are accepted here, whereas Paper rejects a centre beyond its maximum
        // centre coordinate.
        centerX = x;
        centerZ = z;
    }

    @Override
    public void setSize(double newSize) {
        if (newSize < 1 || newSize > 59_999_968) {
            throw new IllegalArgumentException("newSize must be between 1 and 59999968, got " + newSize);
        }
        size = newSize;
    }

    @Override
    public void setWarningDistance(int distance) {
        warningDistance = distance;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "centre %.1f %.1f, size %.1f, warning at %d", centerX, centerZ, size, warningDistance);
    }
}
