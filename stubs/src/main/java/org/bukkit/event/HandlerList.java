// Stand-in for the Paper server API: org.bukkit.event.HandlerList. The stand-in's plugin manager keeps the handlers itself.
package org.bukkit.event;

public class HandlerList {
}
