// Stand-in for the Paper server API: org.bukkit.block.data.Powerable.
package org.bukkit.block.data;

public interface Powerable extends BlockData {

    void setPowered(boolean powered);
}
