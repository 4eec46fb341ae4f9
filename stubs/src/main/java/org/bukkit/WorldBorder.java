// Stand-in for the Paper server API: org.bukkit.WorldBorder.
package org.bukkit;

public interface WorldBorder {

    void setCenter(double x, double z);

    void setSize(double newSize);

    void setWarningDistance(int distance);
}
