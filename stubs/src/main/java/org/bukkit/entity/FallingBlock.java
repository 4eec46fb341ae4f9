// Stand-in for the Paper server API: org.bukkit.entity.FallingBlock.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {

    BlockData getBlockData();

    void setBlockData(BlockData blockData);

    void setDropItem(boolean drop);

    void setCancelDrop(boolean cancelDrop);

    void setHurtEntities(boolean hurtEntities);

    void setDamagePerBlock(float damage);

    void setMaxDamage(int damage);
}
