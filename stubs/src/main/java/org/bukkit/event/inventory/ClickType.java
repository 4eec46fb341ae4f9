// Stand-in for the Paper server API: org.bukkit.event.inventory.ClickType, how a slot was clicked.
package org.bukkit.event.inventory;

/**
 * Only a few of Paper's click types; shift, middle and drop clicks are absent.
 */
public enum ClickType {
    LEFT, RIGHT, NUMBER_KEY, SWAP_OFFHAND
}
