// Stand-in for the Paper server API: the display entities (block, item, text): they show something where
// they stand and do not move by themselves.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

abstract class StandInDisplayEntity extends StandInEntity implements Display {

    StandInDisplayEntity(String kind, Location at) {
        super(kind, at);
        gravity = false;
    }

    @Override
    protected void tick() {
    }

    /**
     * This setter and the other empty-bodied display setters here and in the subclasses ignore
     * their arguments, unlike Paper, which keeps them on the entity.
     */
    @Override
    public void setTransformation(Transformation transformation) {
    }

    @Override
    public void setInterpolationDuration(int duration) {
    }

    @Override
    public void setInterpolationDelay(int ticks) {
    }

    @Override
    public void setTeleportDuration(int duration) {
    }

    @Override
    public void setViewRange(float range) {
    }

    @Override
    public void setBillboard(Billboard billboard) {
    }

    @Override
    public void setBrightness(Brightness brightness) {
    }

    @Override
    public void setGlowColorOverride(Color color) {
    }

    static final class Block extends StandInDisplayEntity implements BlockDisplay {

        private BlockData block;

        Block(Location at) {
            super("Block Display", at);
        }

        @Override
        public void setBlock(BlockData block) {
            this.block = block.clone();
        }

        @Override
        public String toString() {
            return super.toString() + " " + (block == null ? "air" : block.getAsString());
        }
    }

    static final class ItemShown extends StandInDisplayEntity implements ItemDisplay {

        private ItemStack item;

        ItemShown(Location at) {
            super("Item Display", at);
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? null : item.clone();
        }

        @Override
        public void setItemDisplayTransform(ItemDisplayTransform display) {
        }

        @Override
        public String toString() {
            return super.toString() + " " + (item == null ? "air" : item.getType().getKey());
        }
    }

    static final class Text extends StandInDisplayEntity implements TextDisplay {

        private Component text = Component.empty();

        Text(Location at) {
            super("Text Display", at);
        }

        @Override
        public void text(Component text) {
            this.text = text == null ? Component.empty() : text;
        }

        @Override
        public void setBackgroundColor(Color color) {
        }

        @Override
        public void setDefaultBackground(boolean defaultBackground) {
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
        }

        @Override
        public void setShadowed(boolean shadow) {
        }

        @Override
        public String toString() {
            return super.toString() + " \"" + StandInServer.plain(
                    net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(text)) + "\"";
        }
    }
}
