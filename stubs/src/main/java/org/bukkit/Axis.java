// Stand-in for the Paper server API: org.bukkit.Axis.
package org.bukkit;

public enum Axis {
    X, Y, Z
}
