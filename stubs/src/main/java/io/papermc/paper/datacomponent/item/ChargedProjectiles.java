// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.ChargedProjectiles, a crossbow's load.
package io.papermc.paper.datacomponent.item;

public interface ChargedProjectiles {
}
