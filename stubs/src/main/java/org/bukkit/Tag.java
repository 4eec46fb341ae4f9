// Stand-in for the Paper server API: org.bukkit.Tag, a named group of blocks or items.
package org.bukkit;

import standin.StandInTag;

public interface Tag<T extends Keyed> extends Keyed {

    /**
     * Membership comes only from the material's name tested by these predicates, not from the
     * server's tag data, and item tags are built the same way as block tags.
     */
    Tag<Material> ALL_SIGNS = StandInTag.of("all_signs", n -> n.endsWith("_SIGN"));
    Tag<Material> CEILING_HANGING_SIGNS = StandInTag.of("ceiling_hanging_signs",
            n -> n.endsWith("_HANGING_SIGN") && !n.endsWith("_WALL_HANGING_SIGN"));
    Tag<Material> BUTTONS = StandInTag.of("buttons", n -> n.endsWith("_BUTTON"));
    Tag<Material> CANDLES = StandInTag.of("candles", n -> n.endsWith("CANDLE"));
    Tag<Material> DOORS = StandInTag.of("doors", n -> n.endsWith("_DOOR"));
    Tag<Material> WOODEN_DOORS = StandInTag.of("wooden_doors",
            n -> n.endsWith("_DOOR") && !n.equals("IRON_DOOR") && !n.contains("COPPER"));
    Tag<Material> PRESSURE_PLATES = StandInTag.of("pressure_plates", n -> n.endsWith("_PRESSURE_PLATE"));
    Tag<Material> RAILS = StandInTag.of("rails", n -> n.endsWith("RAIL"));
    Tag<Material> SMALL_FLOWERS = StandInTag.of("small_flowers", n -> n.equals("DANDELION") || n.equals("POPPY")
            || n.equals("BLUE_ORCHID") || n.equals("ALLIUM") || n.equals("AZURE_BLUET") || n.endsWith("_TULIP")
            || n.equals("OXEYE_DAISY") || n.equals("CORNFLOWER") || n.equals("LILY_OF_THE_VALLEY")
            || n.equals("WITHER_ROSE") || n.equals("TORCHFLOWER") || n.endsWith("_EYEBLOSSOM"));
    Tag<Material> WOOL_CARPETS = StandInTag.of("wool_carpets", n -> n.endsWith("_CARPET") && !n.contains("MOSS"));
    Tag<Material> ITEMS_BOOKSHELF_BOOKS = StandInTag.of("bookshelf_books", n -> n.equals("BOOK")
            || n.equals("WRITTEN_BOOK") || n.equals("WRITABLE_BOOK") || n.equals("ENCHANTED_BOOK")
            || n.equals("KNOWLEDGE_BOOK"));

    boolean isTagged(T item);
}
