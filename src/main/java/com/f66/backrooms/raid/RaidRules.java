package com.f66.backrooms.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Bukkit-free helpers of the raid mode: portal frames, area layout, losses, command filters and
 * sign text. {@link Raid} and friends wire Bukkit events into these.
 */
public final class RaidRules {

    /** Usable pixel width of a sign line. */
    public static final int SIGN_WIDTH = 90;

    private RaidRules() {}

    /** A read-only block lookup: frame material or not, "can be lit through" or not. */
    @FunctionalInterface
    public interface Test {
        boolean at(int x, int y, int z);
    }

    /** A rectangular nether portal: {@code width} blocks across at base level {@code y0}. */
    public record Shape(int x0, int y0, int z0, boolean alongX, int width, int height) {
        /** Does this block belong to the portal plane (not the frame)? */
        public boolean inside(int x, int y, int z) {
            // Only the open plane counts; the frame blocks are outside.
            if (y < y0 || y >= y0 + height) return false;
            return alongX
                    ? (z == z0 && x >= x0 && x < x0 + width)
                    : (x == x0 && z >= z0 && z < z0 + width);
        }
    }

    /**
     * Read an open nether-portal rectangle around the lit block at ({@code x},{@code y},{@code z}),
     * or {@code null} when the spot does not frame exactly one.
     *
     * <p>{@code frame} answers "is this the frame material" and {@code open} "may a portal be
     * there" (air or fire). The scan drops from the lit block to the bottom row, so the block
     * may sit at any height inside the rectangle; sides are at most {@code max} long.
     */
    public static Shape portal(Test frame, Test open, int x, int y, int z, int max) {
        // The X orientation is tried first and wins when both would fit.
        for (boolean alongX : new boolean[]{true, false}) {
            Shape s = portalAlong(frame, open, x, y, z, max, alongX);
            if (s != null) return s;
        }
        return null;
    }

    private static Shape portalAlong(Test frame, Test open, int x, int y, int z, int max, boolean alongX) {
        if (!open.at(x, y, z)) return null;
        int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1;
        int base = y;
        while (base > y - max && open.at(x, base - 1, z)) base--;
        if (!frame.at(x, base - 1, z)) return null;
        int x0 = x, z0 = z;
        for (int i = 0; i < max && open.at(x0 - dx, base, z0 - dz); i++) {
            x0 -= dx;
            z0 -= dz;
        }
        if (!frame.at(x0 - dx, base, z0 - dz)) return null;
        int width = 0;
        while (width < max && open.at(x0 + dx * width, base, z0 + dz * width)) width++;
        // Width cannot exceed max here; a run of max open blocks that ends in open space fails the
        // frame test.
        if (width < 2 || width > max || !frame.at(x0 + dx * width, base, z0 + dz * width)) return null;
        int height = 0;
        while (height < max && open.at(x0, base + height, z0)) height++;
        // At least 2 wide, checked above, and 3 high.
        if (height < 3 || height > max) return null;
        // The scans above walked only the bottom row and the first column; this checks that every
        // plane block is open and has frame directly above and below.
        for (int w = 0; w < width; w++) {
            int bx = x0 + dx * w, bz = z0 + dz * w;
            if (!frame.at(bx, base - 1, bz) || !frame.at(bx, base + height, bz)) return null;
            for (int h = 0; h < height; h++) if (!open.at(bx, base + h, bz)) return null;
        }
        for (int h = 0; h < height; h++) {
            if (!frame.at(x0 - dx, base + h, z0 - dz)) return null;
            if (!frame.at(x0 + dx * width, base + h, z0 + dz * width)) return null;
        }
        Shape shape = new Shape(x0, base, z0, alongX, width, height);
        // Height was measured only in column x0, so a lit block above that top row falls outside
        // the shape and is rejected here.
        return shape.inside(x, y, z) ? shape : null;
    }

    // ---- raid area layout ----

    /** Centre of area {@code index} on a {@code columns}-wide grid. */
    public static int[] areaCenter(int index, int step, int columns) {
        // For example, step 1000 and columns 4 put index 5 at row 1, col 1, centre (2000, 2000);
        // index 0 sits at (step, step).
        int row = Math.floorDiv(index, columns), col = Math.floorMod(index, columns);
        return new int[]{step + col * step, step + row * step};
    }

    /** The area index whose centre this point is within half a step of, or {@code -1}. */
    public static int areaOf(int px, int pz, int step, int columns) {
        // Rounding snaps to the nearest centre, and only columns have an upper bound. For example,
        // step 1000, columns 4 and point (2100, 1900) give col 1, row 1, area 5.
        int col = Math.round((px - step) / (float) step), row = Math.round((pz - step) / (float) step);
        if (col < 0 || row < 0 || col >= columns) return -1;
        int[] c = areaCenter(row * columns + col, step, columns);
        // step / 2 is integer division and the bound is inclusive, so a point exactly half a step
        // off still counts.
        if (Math.abs(px - c[0]) > step / 2 || Math.abs(pz - c[1]) > step / 2) return -1;
        return row * columns + col;
    }

    /** {@code posts} points spaced evenly on a circle of {@code radius}, starting at angle {@code phase}. */
    public static int[][] ring(int cx, int cz, int radius, int posts, double phase) {
        int[][] out = new int[posts][];
        for (int i = 0; i < posts; i++) {
            double a = phase + Math.PI * 2.0 * i / posts;
            out[i] = new int[]{(int) Math.round(cx + radius * Math.cos(a)),
                    (int) Math.round(cz + radius * Math.sin(a))};
        }
        return out;
    }

    /** Whether a candidate post clears every point already placed by at least {@code minDistance}. */
    public static boolean farFromAll(int x, int z, int[][] placed, double minDistance) {
        for (int[] p : placed) {
            double dx = x - p[0], dz = z - p[1];
            if (dx * dx + dz * dz < minDistance * minDistance) return false;
        }
        return true;
    }

    // ---- raid rules ----

    /** Strict majority: {@code count} is more than half of a non-zero {@code total}. */
    public static boolean pvp(int count, int total) {
        // 3 of 6 is not a majority; 4 of 6 is.
        return total > 0 && count * 2 > total;
    }

    /** Number of thresholds, in order, that {@code value} reaches. */
    public static int tier(double value, int[] thresholds) {
        int t = 0;
        while (t < thresholds.length && value >= thresholds[t]) t++;
        return t;
    }

    /** How many of {@code count} are lost at rate {@code chance}; the fractional rest is a chance of one more. */
    public static int lost(int count, double chance, Random random) {
        if (count <= 0 || chance <= 0) return 0;
        // Chance above 1 counts as 1. For example, count 7 and chance 0.3 give expected 2.1, so 2
        // are lost plus a 10% chance of a third.
        double expected = count * Math.min(1.0, chance);
        int whole = (int) Math.floor(expected);
        // always exactly one draw, whatever the amount
        return Math.min(count, whole + (random.nextDouble() < (expected - whole) ? 1 : 0));
    }

    /**
     * Damage after mitigation: of the part of {@code hit} beyond {@code hp}, {@code fraction} is
     * kept and the rest (at least one, at most all of it) is taken off.
     */
    public static int damaged(int hp, int hit, double fraction) {
        if (hit <= 0) return hp;
        int saved = Math.max(0, hit - hp);
        // Example: hp 10, hit 15 and fraction 0.4 give saved 5, kept 5 - 2 = 3 and a result of 12.
        // When the hit does not exceed hp, saved is 0 and the hit comes back unchanged.
        int kept = Math.max(1, saved - (int) Math.floor(saved * Math.max(0.0, Math.min(1.0, fraction))));
        return hit - Math.min(saved, kept);
    }

    /** Match a name against a pattern list, ignoring case: exact name, {@code *}, or a prefix/suffix glob. */
    public static boolean listed(String name, Set<String> patterns) {
        // Upper-casing with Locale.ROOT keeps matching independent of the default locale.
        String n = name.toUpperCase(Locale.ROOT);
        for (String p0 : patterns) {
            String p = p0.toUpperCase(Locale.ROOT);
            if (p.equals(n)) return true;
            // A lone "*" leaves an empty suffix and so matches every name.
            if (p.startsWith("*") && n.endsWith(p.substring(1))) return true;
            if (p.endsWith("*") && n.startsWith(p.substring(0, p.length() - 1))) return true;
        }
        return false;
    }

    /** Whether a command line's root is on the raid whitelist - the label first, any namespace off. */
    public static boolean allowed(String commandLine, Set<String> whitelist) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String label = line.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');
        if (colon >= 0) label = label.substring(colon + 1); // /minecraft:say must not slip past
        // A bare "/" or a line starting with a space gives an empty label and is refused.
        // Whitelist entries must be lower case to match.
        return !label.isEmpty() && whitelist.contains(label);
    }

    /** Any command other than {@code bckr}/{@code backrooms} passes; those only with a whitelisted subcommand. */
    public static boolean bckrAllowed(String commandLine, Set<String> subcommands) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');
        if (colon >= 0) label = label.substring(colon + 1);
        if (!label.equals("bckr") && !label.equals("backrooms")) return true;
        // Subcommand names in the set must be lower case; a namespaced label such as x:bckr is
        // treated as bckr.
        return words.length >= 2 && subcommands.contains(words[1].toLowerCase(Locale.ROOT));
    }

    /** A raid-clock readout: {@code 127} - {@code 2:07} - negatives clamped. */
    public static String clock(int totalSeconds) {
        int s = Math.max(0, totalSeconds);
        // Minutes never roll into hours: 3725 gives 62:05.
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Whether {@code now} is within {@code windowMs} of a recorded PvP hit. */
    public static boolean combatLog(long lastPvp, long now, long windowMs) {
        // 0 means no hit was recorded; the window end is inclusive.
        return lastPvp > 0 && now - lastPvp <= windowMs;
    }

    /**
     * Pixel width of {@code text} as a sign renders it: {@code i | : ; . , ! '} are two pixels,
     * {@code l `} three, {@code I [ ] t} and the like four, most others six; bold adds one per glyph.
     */
    public static int signWidth(String text, boolean bold) {
        int px = 0;
        // Every char is counted, so formatting codes and each half of a surrogate pair add width
        // too.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            px += switch (c) {
                case 'i', '|', ':', ';', '.', ',', '!', '\'' -> 2;
                case 'l', '`' -> 3;
                case ' ', 't', 'I', '[', ']', '{', '}', '"', '*', '(', ')' -> 4;
                case 'f', 'k', '<', '>' -> 5;
                case '@', '~' -> 7;
                default -> 6; // everything else
            } + (bold ? 1 : 0);
        }
        return px;
    }

    /**
     * Wrap lines at spaces to fit {@code maxPx}, splitting only while there are fewer than four
     * lines; a line without a fitting space is left as it is.
     */
    public static List<String> signLines(List<String> lines, int maxPx, boolean bold) {
        List<String> out = new ArrayList<>(lines);
        // A tail pushed to i + 1 is visited next and wrapped again if still too wide. Once four
        // lines exist, the remaining ones stay as they are.
        for (int i = 0; i < out.size() && out.size() < 4; i++) {
            String line = out.get(i);
            if (signWidth(line, bold) <= maxPx) continue;
            // the last space that keeps the head within the width
            int best = -1;
            int sp = line.indexOf(' ');
            while (sp > 0) {
                if (signWidth(line.substring(0, sp), bold) <= maxPx) best = sp;
                sp = line.indexOf(' ', sp + 1);
            }
            if (best < 0) continue;
            out.set(i, line.substring(0, best));
            // The space at the split point is dropped.
            out.add(i + 1, line.substring(best + 1));
        }
        return out;
    }

    /**
     * Which of eight 45-degree steps (0..7) the facing ({@code facingX},{@code facingZ}) is turned
     * from the bearing of the target offset ({@code targetX},{@code targetZ}).
     */
    public static int hintArrow(int targetX, int targetZ, double facingX, double facingZ) {
        double bearing = Math.toDegrees(Math.atan2(targetX, -targetZ));
        double looking = Math.toDegrees(Math.atan2(-facingX, facingZ));
        // Java's % keeps the dividend's sign, so delta is in (-360, 360) here; the +540 below
        // keeps the second % non-negative.
        double delta = (looking - bearing) % 360;
        delta = (delta + 540) % 360 - 180; // normalise to [-180, 180)
        // Facing straight at the target gives 4, not 0. The bearing counts clockwise from north
        // (-z), while looking is 0 facing south (+z). For example, target (0,-1) and facing (0,-1)
        // give delta -180, then -4, and floorMod gives 4.
        return Math.floorMod((int) Math.round(delta / 45), 8);
    }

    /** Mixes a seed and a chunk key into a per-chunk seed. */
    public static long chunkSeed(long chunkKey, int seed) {
        // The same key and seed always give the same result; each xor-shift and multiply round
        // spreads high bits into low ones.
        long h = chunkKey * 31L + seed;
        h = (h ^ (h >>> 33)) * -49064778989728563L;
        h = (h ^ (h >>> 33)) * -4265267296055464877L;
        return h ^ (h >>> 33);
    }

    /** Offsets within {@code view} around the centre, the centre itself left out, nearest first. */
    public static int[][] around(int view) {
        List<int[]> out = new ArrayList<>();
        for (int dx = -view; dx <= view; dx++)
            for (int dz = -view; dz <= view; dz++)
                if (dx != 0 || dz != 0) out.add(new int[]{dx, dz});
        // List.sort is stable, so equal distances keep dx-then-dz order. View 1 gives the 8
        // neighbours, and view 0 gives none.
        out.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
        return out.toArray(new int[0][]);
    }

    /** Does the block at ({@code x}, {@code y}, {@code z}) fall in the guarded space around a door? */
    public static boolean doorGuard(int doorX, int doorY, int doorZ, int x, int y, int z) {
        // A 5 by 5 column from one block below the door to three above; a door at y 64 covers 63
        // to 67.
        return Math.abs(x - doorX) <= 2 && Math.abs(z - doorZ) <= 2 && y >= doorY - 1 && y <= doorY + 3;
    }
}
