// Stand-in for the Paper server API: org.bukkit.entity.Minecart.
package org.bukkit.entity;

public interface Minecart extends Vehicle {
}
