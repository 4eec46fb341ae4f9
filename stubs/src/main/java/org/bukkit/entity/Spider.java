// Stand-in for the Paper server API: org.bukkit.entity.Spider.
package org.bukkit.entity;

public interface Spider extends Mob {
}
