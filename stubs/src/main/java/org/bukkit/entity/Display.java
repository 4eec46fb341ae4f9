// Stand-in for the Paper server API: org.bukkit.entity.Display.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {

    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    void setTeleportDuration(int duration);

    void setViewRange(float range);

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    void setGlowColorOverride(Color color);

    /**
     * Bukkit's Billboard also has FIXED and HORIZONTAL; this stub keeps only two.
     */
    enum Billboard {
        VERTICAL,
        CENTER
    }

    final class Brightness {

        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        @Override
        public String toString() {
            return "Brightness{block=" + blockLight + ", sky=" + skyLight + "}";
        }
    }
}
