// Stand-in for the Paper server API: org.bukkit.Sound, a sound event of the game (an interface with constants, as in Paper).
package org.bukkit;

public interface Sound extends Keyed {

    Sound AMBIENT_CAVE = getSound("ambient.cave");
    Sound BLOCK_AMETHYST_BLOCK_CHIME = getSound("block.amethyst_block.chime");
    Sound BLOCK_BEACON_ACTIVATE = getSound("block.beacon.activate");
    Sound BLOCK_BELL_USE = getSound("block.bell.use");
    Sound BLOCK_CHAIN_BREAK = getSound("block.chain.break");
    Sound BLOCK_CHEST_CLOSE = getSound("block.chest.close");
    Sound BLOCK_CHISELED_BOOKSHELF_PICKUP = getSound("block.chiseled_bookshelf.pickup");
    Sound BLOCK_END_PORTAL_FRAME_FILL = getSound("block.end_portal_frame.fill");
    Sound BLOCK_END_PORTAL_SPAWN = getSound("block.end_portal.spawn");
    Sound BLOCK_FIRE_AMBIENT = getSound("block.fire.ambient");
    Sound BLOCK_FIRE_EXTINGUISH = getSound("block.fire.extinguish");
    Sound BLOCK_GRAVEL_BREAK = getSound("block.gravel.break");
    Sound BLOCK_IRON_DOOR_CLOSE = getSound("block.iron_door.close");
    Sound BLOCK_IRON_TRAPDOOR_CLOSE = getSound("block.iron_trapdoor.close");
    Sound BLOCK_LANTERN_BREAK = getSound("block.lantern.break");
    Sound BLOCK_LAVA_EXTINGUISH = getSound("block.lava.extinguish");
    Sound BLOCK_LEVER_CLICK = getSound("block.lever.click");
    Sound BLOCK_NOTE_BLOCK_BASS = getSound("block.note_block.bass");
    Sound BLOCK_POINTED_DRIPSTONE_LAND = getSound("block.pointed_dripstone.land");
    Sound BLOCK_PORTAL_AMBIENT = getSound("block.portal.ambient");
    Sound BLOCK_SAND_PLACE = getSound("block.sand.place");
    Sound BLOCK_STONE_BREAK = getSound("block.stone.break");
    Sound BLOCK_STONE_BUTTON_CLICK_OFF = getSound("block.stone_button.click_off");
    Sound BLOCK_STONE_BUTTON_CLICK_ON = getSound("block.stone_button.click_on");
    Sound BLOCK_STONE_PLACE = getSound("block.stone.place");
    Sound BLOCK_STONE_STEP = getSound("block.stone.step");
    Sound BLOCK_WOODEN_DOOR_CLOSE = getSound("block.wooden_door.close");
    Sound BLOCK_WOODEN_DOOR_OPEN = getSound("block.wooden_door.open");
    Sound BLOCK_WOOD_HIT = getSound("block.wood.hit");
    Sound BLOCK_WOOD_PLACE = getSound("block.wood.place");
    Sound BLOCK_WOOL_STEP = getSound("block.wool.step");
    Sound ENTITY_BAT_TAKEOFF = getSound("entity.bat.takeoff");
    Sound ENTITY_ENDERMAN_AMBIENT = getSound("entity.enderman.ambient");
    Sound ENTITY_ENDERMAN_HURT = getSound("entity.enderman.hurt");
    Sound ENTITY_ENDERMAN_SCREAM = getSound("entity.enderman.scream");
    Sound ENTITY_ENDERMAN_STARE = getSound("entity.enderman.stare");
    Sound ENTITY_GENERIC_EXPLODE = getSound("entity.generic.explode");
    Sound ENTITY_ITEM_PICKUP = getSound("entity.item.pickup");
    Sound ENTITY_MINECART_RIDING = getSound("entity.minecart.riding");
    Sound ENTITY_PHANTOM_FLAP = getSound("entity.phantom.flap");
    Sound ENTITY_PLAYER_ATTACK_SWEEP = getSound("entity.player.attack.sweep");
    Sound ENTITY_PLAYER_BREATH = getSound("entity.player.breath");
    Sound ENTITY_PLAYER_HURT = getSound("entity.player.hurt");
    Sound ENTITY_PLAYER_HURT_ON_FIRE = getSound("entity.player.hurt_on_fire");
    Sound ENTITY_RAVAGER_ROAR = getSound("entity.ravager.roar");
    Sound ENTITY_RAVAGER_STEP = getSound("entity.ravager.step");
    Sound ENTITY_RAVAGER_STUNNED = getSound("entity.ravager.stunned");
    Sound ENTITY_SPIDER_AMBIENT = getSound("entity.spider.ambient");
    Sound ENTITY_TURTLE_EGG_CRACK = getSound("entity.turtle.egg_crack");
    Sound ENTITY_VEX_AMBIENT = getSound("entity.vex.ambient");
    Sound ENTITY_WARDEN_DIG = getSound("entity.warden.dig");
    Sound ENTITY_WARDEN_EMERGE = getSound("entity.warden.emerge");
    Sound ENTITY_WARDEN_HEARTBEAT = getSound("entity.warden.heartbeat");
    Sound ENTITY_WARDEN_ROAR = getSound("entity.warden.roar");
    Sound ENTITY_WARDEN_SNIFF = getSound("entity.warden.sniff");
    Sound ENTITY_WARDEN_SONIC_BOOM = getSound("entity.warden.sonic_boom");
    Sound ENTITY_ZOMBIE_AMBIENT = getSound("entity.zombie.ambient");
    Sound ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR = getSound("entity.zombie.attack_wooden_door");
    Sound ENTITY_ZOMBIE_BREAK_WOODEN_DOOR = getSound("entity.zombie.break_wooden_door");
    Sound ITEM_BOOK_PAGE_TURN = getSound("item.book.page_turn");
    Sound ITEM_FIRECHARGE_USE = getSound("item.firecharge.use");

    /**
     * Each call builds a new StandInSound from the key, whereas Paper looks the sound up in its
     * registry.
     */
    private static Sound getSound(String key) {
        return new standin.StandInSound(NamespacedKey.minecraft(key));
    }
}
