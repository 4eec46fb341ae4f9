// Stand-in for the Paper server API: org.bukkit.event.Listener.
package org.bukkit.event;

public interface Listener {
}
