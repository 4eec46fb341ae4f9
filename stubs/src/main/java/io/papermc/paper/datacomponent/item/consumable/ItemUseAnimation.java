// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation.
package io.papermc.paper.datacomponent.item.consumable;

public enum ItemUseAnimation {
    NONE, EAT, DRINK
}
