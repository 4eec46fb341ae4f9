package com.f66.backrooms.generator;

import com.f66.backrooms.fear.FearPlaces;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.generator.ChunkGenerator;

/**
 * Ripostigli chiusi da una porta: nicchie ricavate nelle pareti piene oppure
 * piccoli box 3x3x3 costruiti in uno spazio libero. Il pavimento interno di
 * ogni ripostiglio e' segnato con {@link #MARKER}.
 */
public final class Closets {

    /** Blocco posto sotto il pavimento interno del ripostiglio per riconoscerlo. */
    public static final Material MARKER = Material.STRIPPED_BIRCH_WOOD;

    /**
     * Index 0..3 maps to east, west, south and north in door().
     */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    private Closets() {
    }

    /**
     * Prova a una quota fissa: prima una nicchia nella parete, poi un box.
     *
     * @param chance probabilita' complessiva [0,1]
     */
    public static boolean place(ChunkGenerator.ChunkData data, Random rng, int y, double chance,
                                Material wall, Material door) {
        // Since nextDouble is below 1, a chance of 1 or more always passes. A chance of 0 or less
        // returns without drawing from rng, which shifts every later draw.
        if (chance <= 0 || rng.nextDouble() >= chance) {
            return false;
        }
        for (int tentativo = 0; tentativo < 20; tentativo++) {
            int dir = rng.nextInt(4);
            // Starting coordinates stay within 1..14. Cells a niche or box would need outside the
            // chunk make the checks fail instead of writing out of bounds.
            if (niche(data, 1 + rng.nextInt(14), 1 + rng.nextInt(14), y, DX[dir], DZ[dir], door)) {
                return true;
            }
        }
        // Boxes are tried only after all 20 niche attempts have failed.
        for (int tentativo = 0; tentativo < 20; tentativo++) {
            int dir = rng.nextInt(4);
            if (box(data, 1 + rng.nextInt(14), 1 + rng.nextInt(14), y, DX[dir], DZ[dir], wall, door)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sceglie una colonna a caso, ne cerca il pavimento tra minY e maxY e
     * prova a ricavarvi un ripostiglio.
     *
     * @param chance probabilita' complessiva [0,1]
     */
    public static boolean placeAny(ChunkGenerator.ChunkData data, Random rng, double chance,
                                   int minY, int maxY, Material wall, Material door, boolean shell) {
        if (chance <= 0 || rng.nextDouble() >= chance) {
            return false;
        }
        for (int tentativo = 0; tentativo < 40; tentativo++) {
            int x = 1 + rng.nextInt(14);
            int z = 1 + rng.nextInt(14);
            int dir = rng.nextInt(4);
            int y = floor(data, x, z, minY, maxY);
            if (y == Integer.MIN_VALUE) {
                continue;
            }
            // The ternary binds looser than ||, so with shell only shellNiche is tried; without
            // it, niche is tried first and box only if the niche fails at the same column.
            if (shell ? shellNiche(data, x, z, y, DX[dir], DZ[dir], wall, door)
                    : niche(data, x, z, y, DX[dir], DZ[dir], door)
                    || box(data, x, z, y, DX[dir], DZ[dir], wall, door)) {
                return true;
            }
        }
        return false;
    }

    /** Dall'alto in basso: quota di pavimento per una colonna, o MIN_VALUE. */
    static int floor(ChunkGenerator.ChunkData data, int x, int z, int minY, int maxY) {
        // Scanning stops above minY, so minY itself is never returned and the floor below is read
        // at minY or higher. Air is also read at maxY+1.
        for (int y = maxY; y > minY; y--) {
            if (air(data, x, y, z) && air(data, x, y + 1, z) && solid(data, x, y - 1, z)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean filled(ChunkGenerator.ChunkData data, int x, int y, int z) {
        // isSolid also accepts non-occluding blocks such as glass, so shellNiche accepts more
        // walls than niche does.
        return in(x) && in(z) && data.getType(x, y, z).isSolid();
    }

    /**
     * Come {@link #niche}, ma richiede blocchi pieni anziche' opachi e riveste
     * la cavita' scavata con il materiale di parete.
     */
    static boolean shellNiche(ChunkGenerator.ChunkData data, int x, int z, int y,
                              int dx, int dz, Material wall, Material door) {
        if (!(air(data, x, y, z) && air(data, x, y + 1, z) && solid(data, x, y - 1, z))) {
            return false;
        }
        int fx = x + dx;
        int fz = z + dz;
        int bx = x + 2 * dx;
        int bz = z + 2 * dz;
        // Swapping dx and dz gives the sideways axis: facing (1,0) yields sides along (0,±1), and
        // facing (0,1) yields sides along (±1,0).
        int lx = dz;
        int lz = dx;
        for (int yy = y; yy <= y + 2; yy++) {            // fronte + retro: pieni
            if (!filled(data, fx, yy, fz) || !filled(data, bx, yy, bz)) {
                return false;
            }
        }
        for (int yy = y; yy <= y + 1; yy++) {            // fianchi pieni, fondo dentro il chunk
            // The cell beyond the back is only required to lie inside the chunk, not to be full,
            // because it is overwritten with wall below.
            if (!(filled(data, bx + lx, yy, bz + lz) && filled(data, bx - lx, yy, bz - lz)
                    && in(bx + dx) && in(bz + dz)
                    && filled(data, fx + lx, yy, fz + lz) && filled(data, fx - lx, yy, fz - lz))) {
                return false;
            }
        }
        if (!filled(data, bx, y - 1, bz)) {
            return false;
        }

        // scava e costruisci
        for (int yy = y; yy <= y + 1; yy++) {
            data.setBlock(bx + lx, yy, bz + lz, wall);
            data.setBlock(bx - lx, yy, bz - lz, wall);
            data.setBlock(bx + dx, yy, bz + dz, wall);
            data.setBlock(fx + lx, yy, fz + lz, wall);
            data.setBlock(fx - lx, yy, fz - lz, wall);
        }
        // Front and back at y+2 are already full, so this only swaps their material for the wall
        // one, leaving the cavity ceiling intact.
        data.setBlock(bx, y + 2, bz, wall);              // "lintello"
        data.setBlock(fx, y + 2, fz, wall);
        data.setBlock(bx, y, bz, Material.AIR);
        data.setBlock(bx, y + 1, bz, Material.AIR);
        data.setBlock(bx, y - 1, bz, MARKER);
        door(data, fx, y, fz, dx, dz, door);
        return true;
    }

    private static boolean in(int v) {
        return v >= 0 && v < 16;
    }

    private static boolean solid(ChunkGenerator.ChunkData data, int x, int y, int z) {
        return in(x) && in(z) && data.getType(x, y, z).isOccluding();
    }

    private static boolean air(ChunkGenerator.ChunkData data, int x, int y, int z) {
        // fuori chunk conta come "non libero", cosi' niente nicchia pescata
        // troppo vicino al bordo
        return in(x) && in(z) && FearPlaces.open(data.getType(x, y, z));
    }

    /**
     * Nicchia nella parete: [fronte con la porta][retro scavato] in riga
     * davanti a un punto libero. Fronte, retro, fianchi, fondo e pavimento
     * devono essere gia' pieni; si scava solo il retro.
     */
    static boolean niche(ChunkGenerator.ChunkData data, int x, int z, int y, int dx, int dz, Material door) {
        if (!(air(data, x, y, z) && air(data, x, y + 1, z) && solid(data, x, y - 1, z))) {
            return false;
        }
        int fx = x + dx, fz = z + dz;             // fronte
        int bx = x + 2 * dx, bz = z + 2 * dz;     // retro
        int lx = dz, lz = dx;                     // perpendicolare (laterali)
        for (int yy = y; yy <= y + 2; yy++) {     // fronte + retro: pieni
            if (!solid(data, fx, yy, fz) || !solid(data, bx, yy, bz)) {
                return false;
            }
        }
        for (int yy = y; yy <= y + 1; yy++) {     // fianchi e fondo: pieni
            if (!(solid(data, bx + lx, yy, bz + lz) && solid(data, bx - lx, yy, bz - lz)
                    && solid(data, bx + dx, yy, bz + dz)
                    && solid(data, fx + lx, yy, fz + lz) && solid(data, fx - lx, yy, fz - lz))) {
                return false;
            }
        }
        if (!solid(data, bx, y - 1, bz)) {
            return false;
        }
        data.setBlock(bx, y, bz, Material.AIR);
        data.setBlock(bx, y + 1, bz, Material.AIR);
        data.setBlock(bx, y - 1, bz, MARKER);
        door(data, fx, y, fz, dx, dz, door);
        return true;
    }

    /**
     * Vero se almeno una delle quattro file a distanza 2 dal centro e' libera
     * per tutta la sua larghezza (5 blocchi), a pavimento e ad altezza uomo.
     */
    static boolean latoLibero(ChunkGenerator.ChunkData data, int x, int z, int y) {
        int[][] facce = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int[] f : facce) {
            boolean tuttaAria = true;
            for (int k = -2; k <= 2 && tuttaAria; k++) {
                // A face on the x axis is a row running along z, and the other way round. For
                // example, face (2,0) at x=5 checks x=7 with z from z-2 to z+2.
                int ax = f[0] != 0 ? x + f[0] : x + k;
                int az = f[0] != 0 ? z + k : z + f[1];
                tuttaAria = air(data, ax, y, az) && air(data, ax, y + 1, az);
            }
            if (tuttaAria) {
                return true;
            }
        }
        return false;
    }

    /**
     * Box 3x3x3 costruito in uno spazio libero, con una cavita' 1x2 al centro
     * e la porta rivolta verso la direzione data.
     */
    static boolean box(ChunkGenerator.ChunkData data, int x, int z, int y, int dx, int dz,
                       Material wall, Material door) {
        // base: quadrato 3x3 di aria col pavimento solido sotto
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                for (int yy = y; yy <= y + 2; yy++) {
                    if (!air(data, x + ox, yy, z + oz)) {
                        return false;
                    }
                }
                if (!solid(data, x + ox, y - 1, z + oz)) {
                    return false;
                }
            }
        }
        int bx = x + 2 * dx, bz = z + 2 * dz;
        // The cell two steps past the centre, in front of the door, must be walkable floor so the
        // door does not open onto a wall.
        if (!(air(data, bx, y, bz) && air(data, bx, y + 1, bz) && solid(data, bx, y - 1, bz))) {
            return false;
        }
        if (!latoLibero(data, x, z, y)) {
            return false; // serve almeno un lato libero
        }
        for (int ox = -1; ox <= 1; ox++) {        // riempi il blocco 3x3x3
            for (int oz = -1; oz <= 1; oz++) {
                for (int yy = y; yy <= y + 2; yy++) {
                    data.setBlock(x + ox, yy, z + oz, wall);
                }
            }
        }
        // Only a 1x2 column is carved, so the top layer stays as the ceiling and the marker
        // replaces the floor under it.
        data.setBlock(x, y, z, Material.AIR);     // cavita' interna
        data.setBlock(x, y + 1, z, Material.AIR);
        data.setBlock(x, y - 1, z, MARKER);
        // Both builders pass the step that leads from the door into the cavity. In the niche that
        // step is +d, here it is -d, so doors always face the cavity.
        door(data, x + dx, y, z + dz, -dx, -dz, door);
        return true;
    }

    private static void door(ChunkGenerator.ChunkData data, int fx, int y, int fz, int dx, int dz, Material door) {
        // A zero direction falls through to NORTH.
        BlockFace facing = dx > 0 ? BlockFace.EAST : dx < 0 ? BlockFace.WEST
                : dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
        BlockData low = Bukkit.createBlockData(door);
        BlockData high = Bukkit.createBlockData(door);
        // A material without door data is placed unchanged in both cells.
        if (low instanceof Door d1) {
            d1.setFacing(facing);
            d1.setHalf(Bisected.Half.BOTTOM);
            d1.setOpen(false);
        }
        if (high instanceof Door d2) {
            d2.setFacing(facing);
            d2.setHalf(Bisected.Half.TOP);
            d2.setOpen(false);
        }
        data.setBlock(fx, y, fz, low);
        data.setBlock(fx, y + 1, fz, high);
    }
}
