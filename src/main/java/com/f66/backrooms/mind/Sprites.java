package com.f66.backrooms.mind;

import com.f66.backrooms.entity.EntitySpawner;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Sagome in pixel art disegnate come glifi: un carattere della font {@code backrooms:sprites}
 * mostrato da una {@link TextDisplay}.
 */
public final class Sprites {

    /** La font con i tre glifi. */
    public static final Key FONT = Key.key("backrooms", "sprites");
    public static final String SMILER = "\uE000";
    public static final String SMILER_BITE = "\uE001";
    public static final String SHADOW = "\uE002";

    private Sprites() {}

    /**
     * Crea una sagoma nel mondo: sfondo trasparente, senza ombra, non persistente.
     * {@code blockLight} negativo lascia la luce del mondo; {@code scale} diverso da 1 ridimensiona
     * il glifo.
     */
    public static TextDisplay spawn(Location loc, String glyph, Display.Billboard b, float scale,
                                    int blockLight, boolean visibleToAll, String tag) {
        return loc.getWorld().spawn(loc, TextDisplay.class, d -> {
            d.text(Component.text(glyph).font(FONT));
            d.setBillboard(b);
            d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            d.setDefaultBackground(false);
            d.setShadowed(false);
            d.setSeeThrough(false);
            d.setPersistent(false);
            d.setViewRange(1.5f);
            d.setTeleportDuration(3);
            if (blockLight >= 0) d.setBrightness(new Display.Brightness(blockLight, blockLight));
            if (scale != 1f) d.setTransformation(new Transformation(
                    new Vector3f(), new AxisAngle4f(), new Vector3f(scale, scale, scale), new AxisAngle4f()));
            d.setVisibleByDefault(visibleToAll);
            EntitySpawner.tagEntity(d, tag);
        });
    }

    /** Cambia soltanto il glifo di un display che già esiste, senza respawnare la sagoma. */
    public static void glyph(TextDisplay d, String glyph) {
        d.text(Component.text(glyph).font(FONT));
    }
}
