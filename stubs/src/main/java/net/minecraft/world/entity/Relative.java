// Stand-in for the Paper server API: the server's net.minecraft.world.entity.Relative.
package net.minecraft.world.entity;

import java.util.Set;

public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT;

    public static final Set<Relative> ALL = Set.of(values());
}
