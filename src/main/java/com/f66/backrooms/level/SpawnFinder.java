/*
 * Finds a block where a player can stand: solid below, and feet and head cells accepted by
 * FearPlaces.open. nearestFree scans outward ring by ring and returns the closest hit of the first
 * ring that has one. findRandomSpawn samples random points in a disc.
 */
package com.f66.backrooms.level;

import com.f66.backrooms.fear.FearPlaces;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * 寻找可站立的出生点：脚下实心，身体两格可容纳。
 */
public final class SpawnFinder {
    private SpawnFinder() {}

    /** 离 (x,y,z) 最近的站立点：水平按切比雪夫半径逐圈向外，垂直 y-2..y+2；找不到返回 null。 */
    public static Location nearestFree(World w, int x, int y, int z, int radius) {
        for (int r = 0; r <= radius; r++) {
            Location best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;  // 只看这一圈
                    for (int dy = -2; dy <= 2; dy++) {
                        // The vertical offset counts too, so within a ring a spot at height y
                        // beats one two blocks up at the same horizontal offset.
                        double d = dx * dx + dy * dy + dz * dz;
                        if (d < bestD && free(w, x + dx, y + dy, z + dz)) {
                            bestD = d;
                            best = new Location(w, x + dx + 0.5, y + dy, z + dz + 0.5);
                        }
                    }
                }
            }
            // The first ring with a hit wins: (1, +2, 0), distance squared 5, beats (2, 0, 0),
            // distance squared 4.
            if (best != null) return best;
        }
        return null;
    }

    /** center 周围 radius 格内、高度 y±3 的随机安全点（最多试 64 次）；找不到返回 null。 */
    public static Location findRandomSpawn(World w, int radius, int y, Location center) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < 64; i++) {
            double ang = rnd.nextDouble(Math.PI * 2);
            double dist = radius * Math.sqrt(rnd.nextDouble());  // 圆盘内均匀分布
            int x = (int) Math.floor(center.getX() + Math.cos(ang) * dist);
            int z = (int) Math.floor(center.getZ() + Math.sin(ang) * dist);
            // Heights run y, y-1, y+1, y-2, y+2, y-3, y+3, so each sample returns the free height
            // nearest to y.
            for (int d = 0; d <= 3; d++) {
                for (int fy : d == 0 ? new int[]{y} : new int[]{y - d, y + d}) {
                    if (free(w, x, fy, z)) return new Location(w, x + 0.5, fy, z + 0.5);
                }
            }
        }
        return null;
    }

    /** 脚下实心，脚和头两格可容纳身体。 */
    private static boolean free(World w, int x, int y, int z) {
        // Cells whose floor or head block would fall outside the world's height range are rejected
        // before any block is read.
        if (y - 1 < w.getMinHeight() || y + 1 >= w.getMaxHeight()) return false;
        return w.getType(x, y - 1, z).isSolid() && FearPlaces.open(w.getType(x, y, z))
                && FearPlaces.open(w.getType(x, y + 1, z));
    }
}
