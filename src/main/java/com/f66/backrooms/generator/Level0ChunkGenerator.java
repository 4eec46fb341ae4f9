package com.f66.backrooms.generator;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/**
 * Generatore dei mondi-livello: stanze e corridoi su una griglia di pareti.
 * Le pareti stanno sulle linee x = 0 e z = 0 (mod room_size); ogni tratto tra
 * due angoli c'e' o non c'e' secondo un hash di (seme, coordinate, verso), cosi'
 * chunk vicini concordano in qualunque ordine vengano generati. Un tratto
 * presente ha un varco largo 2, oppure largo 1 con una porta chiusa.
 * Colonna, con F = floor_y: F-4 bedrock, F-3..F-1 base (profonda quanto la buca
 * delle scene del raid), F pavimento (moquette),
 * F+1..F+height-1 aria, F+height soffitto o lampada.
 */
public class Level0ChunkGenerator extends ChunkGenerator implements LightGrid {

    /** Tipi di colonna. */
    private static final int OPEN = 0, WALL = 1, DOOR = 2;

    private final int floorY;
    private final int height;
    private final int roomSize;
    private final int spacing;
    private final double wallChance;
    private final double doorChance;
    private final double closetChance;
    private final Material wall;
    private final Material floor;
    private final Material base;
    private final Material ceiling;
    private final Material light;
    private final Material door;

    public Level0ChunkGenerator(ConfigurationSection cfg) {
        floorY = cfg == null ? 20 : cfg.getInt("floor_y", 20);
        height = Math.max(2, cfg == null ? 4 : cfg.getInt("height", 4));
        roomSize = Math.max(3, cfg == null ? 8 : cfg.getInt("room_size", 8));
        spacing = Math.max(1, cfg == null ? 4 : cfg.getInt("light_spacing", 4));
        wallChance = cfg == null ? 0.55 : cfg.getDouble("wall_chance", 0.55);
        doorChance = cfg == null ? 0.3 : cfg.getDouble("door_chance", 0.3);
        closetChance = cfg == null ? 0.35 : cfg.getDouble("closet_chance", 0.35);
        wall = material(cfg, "wall", Material.YELLOW_TERRACOTTA);
        floor = material(cfg, "floor", Material.YELLOW_CARPET);
        base = material(cfg, "base", wall);
        ceiling = material(cfg, "ceiling", wall);
        light = material(cfg, "light", Material.OCHRE_FROGLIGHT);
        door = material(cfg, "door", Material.SPRUCE_DOOR);
    }

    private static Material material(ConfigurationSection cfg, String key, Material def) {
        Material m = cfg == null ? null : Material.matchMaterial(cfg.getString(key, ""));
        return m == null ? def : m;
    }

    @Override
    public int lightY() {
        return floorY + height;
    }

    @Override
    public int lightSpacing() {
        return spacing;
    }

    /** Materiale delle porte del livello. */
    public Material doorMaterial() {
        return door;
    }

    @Override
    public void generateNoise(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) {
        long seed = info.getSeed();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunkX * 16 + lx;
                int z = chunkZ * 16 + lz;
                int kind = kind(seed, x, z);
                data.setBlock(lx, floorY - 4, lz, Material.BEDROCK);
                for (int y = floorY - 3; y < floorY; y++) {
                    data.setBlock(lx, y, lz, base);
                }
                boolean lamp = Math.floorMod(x, spacing) == 0 && Math.floorMod(z, spacing) == 0;
                data.setBlock(lx, floorY + height, lz, lamp ? light : ceiling);
                for (int y = floorY; y < floorY + height; y++) {
                    data.setBlock(lx, y, lz, kind == WALL ? wall : y == floorY ? floor : Material.AIR);
                }
                if (kind == DOOR) {
                    // parete su una linea x: porta verso est/ovest; su una linea z: nord/sud
                    boolean onX = Math.floorMod(x, roomSize) == 0;
                    boolean flip = (segmentHash(seed, x, z) & 1) == 0;
                    BlockFace face = onX ? (flip ? BlockFace.EAST : BlockFace.WEST)
                            : (flip ? BlockFace.SOUTH : BlockFace.NORTH);
                    data.setBlock(lx, floorY, lz, door(face, Bisected.Half.BOTTOM));
                    data.setBlock(lx, floorY + 1, lz, door(face, Bisected.Half.TOP));
                    for (int y = floorY + 2; y < floorY + height; y++) {
                        data.setBlock(lx, y, lz, wall);
                    }
                }
            }
        }
        Closets.place(data, random, floorY, closetChance, wall, door);
    }

    private BlockData door(BlockFace face, Bisected.Half half) {
        BlockData bd = Bukkit.createBlockData(door);
        if (bd instanceof Door d) {
            d.setHalf(half);
            d.setFacing(face);
            d.setOpen(false);
        }
        return bd;
    }

    /** La cella aperta piu' vicina a (0, 0), calcolata dagli hash e non dal mondo. */
    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
        long seed = world.getSeed();
        int bx = 0, bz = 0;
        long best = Long.MAX_VALUE;
        for (int r = 0; r < 4096 && best >= (long) r * r; r++) {
            // anello di raggio r (distanza di Chebyshev)
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != r || kind(seed, x, z) != OPEN) {
                        continue;
                    }
                    long d = (long) x * x + (long) z * z;
                    if (d < best) {
                        best = d;
                        bx = x;
                        bz = z;
                    }
                }
            }
        }
        return new Location(world, bx + 0.5, floorY, bz + 0.5);
    }

    /** Che cosa sta nella colonna x,z: OPEN, WALL o DOOR. */
    private int kind(long seed, int x, int z) {
        boolean onX = Math.floorMod(x, roomSize) == 0;
        boolean onZ = Math.floorMod(z, roomSize) == 0;
        if (onX && onZ) {
            return WALL;                                  // angolo: sempre pilastro
        }
        if (!onX && !onZ) {
            return OPEN;
        }
        long h = segmentHash(seed, x, z);
        if (unit(h) >= wallChance) {
            return OPEN;                                  // tratto assente
        }
        int t = Math.floorMod(onX ? z : x, roomSize);     // posizione lungo il tratto, 1..roomSize-1
        int gap = 1 + (int) Long.remainderUnsigned(mix(h + 1), roomSize - 2);
        if (unit(mix(h + 2)) < doorChance) {
            return t == gap ? DOOR : WALL;
        }
        return t == gap || t == gap + 1 ? OPEN : WALL;
    }

    /** Hash del tratto di parete che contiene x,z (una colonna su una linea della griglia). */
    private long segmentHash(long seed, int x, int z) {
        boolean onX = Math.floorMod(x, roomSize) == 0;
        int line = Math.floorDiv(onX ? x : z, roomSize);
        int cell = Math.floorDiv(onX ? z : x, roomSize);
        return mix(mix(mix(seed ^ (onX ? 0x51ED27L : 0x2F0A7CL)) + line) + cell);
    }

    /** Mescolatore in stile splitmix64. */
    private static long mix(long v) {
        v += 0x9E3779B97F4A7C15L;
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        return v ^ (v >>> 31);
    }

    /** Da hash a [0, 1). */
    private static double unit(long h) {
        return (h >>> 11) * 0x1.0p-53;
    }
}
