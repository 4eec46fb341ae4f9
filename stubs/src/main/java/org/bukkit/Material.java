// Stand-in for the Paper server API: org.bukkit.Material, the block and item types.
package org.bukkit;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;


public enum Material implements Keyed {
    AIR,
    ARMOR_STAND,
    BARRIER,
    BAT_SPAWN_EGG,
    BEDROCK,
    BIRCH_DOOR,
    BIRCH_WALL_SIGN,
    BLACK_CARPET,
    BLACK_CONCRETE,
    BONE,
    BOOKSHELF,
    BREAD,
    BRICKS,
    BROWN_CARPET,
    BROWN_TERRACOTTA,
    BUBBLE_COLUMN,
    BUDDING_AMETHYST,
    CALCITE,
    CAVE_AIR,
    CHAINMAIL_BOOTS,
    CHEST,
    CHISELED_BOOKSHELF,
    CHISELED_COPPER,
    CLOCK,
    COAL,
    COBBLESTONE,
    COBWEB,
    COMMAND_BLOCK,
    COMPASS,
    COOKIE,
    COPPER_BLOCK,
    COPPER_BULB,
    COPPER_GRATE,
    COPPER_TRAPDOOR,
    CRIMSON_DOOR,
    CRIMSON_WALL_SIGN,
    CUT_COPPER,
    CYAN_TERRACOTTA,
    DARK_OAK_DOOR,
    DARK_OAK_PLANKS,
    DEEPSLATE_TILES,
    DIAMOND,
    DIRT,
    ECHO_SHARD,
    ENCHANTED_BOOK,
    END_ROD,
    ENDER_CHEST,
    ENDER_EYE,
    FEATHER,
    FIRE,
    FIRE_CHARGE,
    FLINT,
    FLINT_AND_STEEL,
    GLOWSTONE,
    GLOWSTONE_DUST,
    GLOW_INK_SAC,
    GRASS_BLOCK,
    GRAVEL,
    GRAY_CONCRETE,
    GRAY_STAINED_GLASS_PANE,
    GRAY_WOOL,
    INK_SAC,
    IRON_DOOR,
    IRON_NUGGET,
    IRON_SWORD,
    JACK_O_LANTERN,
    JUKEBOX,
    LANTERN,
    LAVA,
    LEATHER_BOOTS,
    LEATHER_CHESTPLATE,
    LEATHER_HELMET,
    LEATHER_LEGGINGS,
    LECTERN,
    LEVER,
    LIGHT,
    LIGHT_BLUE_STAINED_GLASS,
    LIGHT_BLUE_WOOL,
    LIGHT_GRAY_CARPET,
    LIGHT_GRAY_CONCRETE,
    LIME_DYE,
    MAGENTA_DYE,
    MAGMA_BLOCK,
    MINECART,
    MUSIC_DISC_11,
    NAME_TAG,
    NETHER_PORTAL,
    OAK_DOOR,
    OAK_LOG,
    OAK_PLANKS,
    OAK_SIGN,
    OAK_WALL_SIGN,
    OBSIDIAN,
    OCHRE_FROGLIGHT,
    ORANGE_CARPET,
    PAINTING,
    PAPER,
    PEARLESCENT_FROGLIGHT,
    PINK_DYE,
    PISTON,
    PLAYER_HEAD,
    POINTED_DRIPSTONE,
    POLISHED_ANDESITE,
    POLISHED_BLACKSTONE,
    POLISHED_BLACKSTONE_BUTTON,
    POTION,
    POTTED_AZALEA_BUSH,
    POTTED_BAMBOO,
    POTTED_FERN,
    POTTED_FLOWERING_AZALEA_BUSH,
    PURPLE_DYE,
    RAIL,
    REDSTONE_LAMP,
    RED_BED,
    RED_CARPET,
    RED_CONCRETE,
    RED_DYE,
    RED_STAINED_GLASS,
    RED_WOOL,
    SAND,
    SEA_LANTERN,
    SHROOMLIGHT,
    SKELETON_SKULL,
    SMOOTH_QUARTZ,
    SMOOTH_SANDSTONE,
    SMOOTH_STONE,
    SOUL_FIRE,
    SOUL_LANTERN,
    SOUL_SOIL,
    SOUL_TORCH,
    SPORE_BLOSSOM,
    SPRUCE_DOOR,
    SPRUCE_PLANKS,
    STICK,
    STONE,
    STONE_BRICKS,
    STONE_SWORD,
    STRIPPED_BIRCH_WOOD,
    SUGAR,
    TINTED_GLASS,
    TNT,
    TORCH,
    TOTEM_OF_UNDYING,
    TUFF_BRICKS,
    VERDANT_FROGLIGHT,
    VOID_AIR,
    WATER,
    WHITE_CONCRETE,
    WHITE_WOOL,
    WITHER_ROSE,
    WITHER_SKELETON_SKULL,
    WRITABLE_BOOK,
    WRITTEN_BOOK,
    YELLOW_CARPET,
    YELLOW_TERRACOTTA,
    YELLOW_WOOL;

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    // Pure items: everything not listed here is a block.
    private static final Set<Material> ITEMS_ONLY = EnumSet.of(
            ARMOR_STAND, BAT_SPAWN_EGG, BONE, BREAD, CHAINMAIL_BOOTS, CLOCK, COAL, COMPASS, COOKIE,
            DIAMOND, ECHO_SHARD, ENCHANTED_BOOK, ENDER_EYE, FEATHER, FIRE_CHARGE, FLINT,
            FLINT_AND_STEEL, GLOWSTONE_DUST, GLOW_INK_SAC, INK_SAC, IRON_NUGGET, IRON_SWORD,
            LEATHER_BOOTS, LEATHER_CHESTPLATE, LEATHER_HELMET, LEATHER_LEGGINGS, LIME_DYE,
            MAGENTA_DYE, MINECART, MUSIC_DISC_11, NAME_TAG, PAINTING, PAPER, PINK_DYE, POTION,
            PURPLE_DYE, RED_DYE, STICK, STONE_SWORD, SUGAR, TOTEM_OF_UNDYING, WRITABLE_BOOK,
            WRITTEN_BOOK);
    // Blocks without a solid collision box.
    private static final Set<Material> NOT_SOLID = EnumSet.of(
            AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, FIRE, SOUL_FIRE, BUBBLE_COLUMN, NETHER_PORTAL,
            BIRCH_WALL_SIGN, CRIMSON_WALL_SIGN, OAK_SIGN, OAK_WALL_SIGN, COBWEB, LEVER, LIGHT,
            POLISHED_BLACKSTONE_BUTTON, RAIL, TORCH, SOUL_TORCH, SPORE_BLOSSOM, WITHER_ROSE,
            PLAYER_HEAD, SKELETON_SKULL, WITHER_SKELETON_SKULL);
    // Full opaque cubes.
    private static final Set<Material> OCCLUDING = EnumSet.of(
            BEDROCK, BLACK_CONCRETE, BOOKSHELF, BRICKS, BROWN_TERRACOTTA, BUDDING_AMETHYST, CALCITE,
            CHISELED_BOOKSHELF, CHISELED_COPPER, COBBLESTONE, COMMAND_BLOCK, COPPER_BLOCK, CUT_COPPER,
            CYAN_TERRACOTTA, DARK_OAK_PLANKS, DEEPSLATE_TILES, DIRT, GLOWSTONE, GRASS_BLOCK, GRAVEL,
            GRAY_CONCRETE, GRAY_WOOL, JACK_O_LANTERN, JUKEBOX, LIGHT_BLUE_WOOL, LIGHT_GRAY_CONCRETE,
            MAGMA_BLOCK, OAK_LOG, OAK_PLANKS, OBSIDIAN, OCHRE_FROGLIGHT, PEARLESCENT_FROGLIGHT,
            POLISHED_ANDESITE, POLISHED_BLACKSTONE, REDSTONE_LAMP, RED_CONCRETE, RED_WOOL, SAND,
            SEA_LANTERN, SHROOMLIGHT, SMOOTH_QUARTZ, SMOOTH_SANDSTONE, SMOOTH_STONE, SOUL_SOIL,
            SPRUCE_PLANKS, STONE, STONE_BRICKS, STRIPPED_BIRCH_WOOD, TNT, TUFF_BRICKS,
            VERDANT_FROGLIGHT, WHITE_CONCRETE, WHITE_WOOL, YELLOW_TERRACOTTA, YELLOW_WOOL);

    static {
        for (Material m : values()) {
            BY_NAME.put(m.name(), m);
        }
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isBlock() {
        return !ITEMS_ONLY.contains(this);
    }

    public boolean isSolid() {
        return isBlock() && !NOT_SOLID.contains(this);
    }

    public boolean isOccluding() {
        return OCCLUDING.contains(this);
    }

    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String s = name.trim();
        if (s.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            s = s.substring("minecraft:".length());
        }
        s = s.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        return BY_NAME.get(s);
    }
}
