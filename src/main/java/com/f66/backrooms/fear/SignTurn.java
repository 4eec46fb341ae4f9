package com.f66.backrooms.fear;

import com.f66.backrooms.lang.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Lo scare del cartello: un cartello FINTO (mandato solo al giocatore) appare su una parete
 * davanti a lui; ogni volta che lo guarda e poi distoglie lo sguardo abbastanza a lungo,
 * il testo cambia. Se non c'e' una parete adatta a portata, niente cartello.
 */
public final class SignTurn {

    private final JavaPlugin plugin;
    private int[] distance = {3, 12};
    private double lookDegrees = 70;
    private int turnTicks = 40;
    private int maxChanges = 2;
    private double vanishDistance = 3;
    private int lifeSeconds = 40;
    /**
     * These fields are static, so loadConfig on any instance changes dress, text and send for
     * every caller.
     */
    private static DyeColor textColor = DyeColor.WHITE;
    private static boolean textBold = true;
    private static boolean textGlowing = true;

    public SignTurn(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Colore e look del testo da dare al BlockState del cartello vero. */
    public static void dress(SignSide side) {
        side.setColor(textColor);
        side.setGlowingText(textGlowing);
    }

    /** Legge i parametri dalla sezione di configurazione. */
    public void loadConfig(ConfigurationSection cfg) {
        if (cfg == null) return;
        List<Integer> d = cfg.getIntegerList("distance");
        // The pair is sorted, so [12, 3] and [3, 12] mean the same range.
        if (d.size() == 2) distance = new int[]{Math.min(d.get(0), d.get(1)), Math.max(d.get(0), d.get(1))};
        lookDegrees = cfg.getDouble("look_degrees", 70);
        turnTicks = Math.max(1, cfg.getInt("turn_ticks", 40));
        maxChanges = Math.max(0, cfg.getInt("max_changes", 2));
        vanishDistance = cfg.getDouble("vanish_distance", 3);
        lifeSeconds = Math.max(5, cfg.getInt("life_seconds", 40));
        try {
            textColor = DyeColor.valueOf(cfg.getString("text_color", "WHITE").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            textColor = DyeColor.WHITE;
        }
        textBold = cfg.getBoolean("text_bold", true);
        textGlowing = cfg.getBoolean("text_glowing", true);
    }

    /** Il testo del cartello, magari grassetto (il colore lo da' il BlockState sul blocco vero). */
    public static Component text(Component line) {
        return textBold ? line.decorate(TextDecoration.BOLD) : line;
    }

    /** Il cartello FINTO, colorato come quello vero. */
    public static void send(Player player, Location at, List<Component> lines) {
        player.sendSignChange(at, lines, textColor, textGlowing);
    }

    /**
     * Conta i tick in cui il giocatore, dopo aver guardato il cartello, guarda altrove.
     * Restituisce il contatore aggiornato; -1 = ha distolto lo sguardo per turnTicks tick,
     * e' ora di cambiare.
     */
    static int step(boolean lookingNow, boolean lookedBefore, int ticksAway, int turnTicks) {
        if (lookingNow || !lookedBefore) return 0;          // sta guardando (o non ha mai guardato): niente cambi
        // With turnTicks 40, the counter runs 1..39 while looking away and returns -1 on the 40th
        // tick. Looking back resets it to 0.
        return ticksAway + 1 >= turnTicks ? -1 : ticksAway + 1;
    }

    /** La faccia conta solo se e' verticale, rivolta verso chi guarda e a distanza giusta. */
    static boolean fits(BlockFace face, double hitDistance, Vector look, int minD, int maxD) {
        if (face == null || hitDistance < minD || hitDistance > maxD) return false;
        if (face != BlockFace.NORTH && face != BlockFace.SOUTH && face != BlockFace.EAST && face != BlockFace.WEST) return false;
        // The face normal points back toward the viewer, so a dot product below -0.5 means the ray
        // meets the wall within 60 degrees of head-on.
        return face.getDirection().dot(look) < -0.5; // guardando quella faccia, l'hai davanti
    }

    public boolean run(Player player) {
        World world = player.getWorld();
        Location eye = player.getEyeLocation();
        // Only the horizontal heading is kept. Looking straight up or down leaves almost no
        // vector, so no sign appears.
        Vector look = eye.getDirection().setY(0);
        if (look.lengthSquared() < 1.0e-6) return false;
        look.normalize();

        // Si cerca una parete con un raytrace davanti al giocatore
        RayTraceResult face = null;
        Block sign = null;
        // Prima dritto, poi sempre piu' di lato: vince la prima direzione con una parete adatta
        double[] fans = {0, 25, -25, 50, -50};
        for (double angle : fans) {
            double r = Math.toRadians(angle);
            // This turns the heading about the vertical axis by the fan angle.
            var dir = new Vector(
                    look.getX() * Math.cos(r) - look.getZ() * Math.sin(r), 0,
                    look.getX() * Math.sin(r) + look.getZ() * Math.cos(r));
            // The extra half block lets a wall at the far limit still be hit; fits still enforces
            // the exact range.
            RayTraceResult hit = world.rayTraceBlocks(eye, dir, distance[1] + 0.5);
            if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) continue;
            double d = hit.getHitPosition().distance(eye.toVector());
            if (!fits(hit.getHitBlockFace(), d, dir, distance[0], distance[1])) continue;
            if (!hit.getHitBlock().getType().isOccluding()) continue; // serve un blocco pieno
            Block air = hit.getHitBlock().getRelative(hit.getHitBlockFace()); // il blocco davanti alla faccia colpita
            if (!air.getType().isAir()) continue;
            face = hit;
            sign = air;
            break;
        }
        if (face == null) return false; // niente muro a portata: niente cartello

        BlockData wall = Material.OAK_WALL_SIGN.createBlockData();
        // The sign faces the way the hit face points, toward the player.
        if (wall instanceof WallSign ws) ws.setFacing(face.getHitBlockFace());
        Location at = sign.getLocation();
        Location nucleo = at.clone().add(0.5, 0.5, 0.5);

        // I testi successivi, in ordine casuale
        List<String> lines = new ArrayList<>(Lang.lista("signs.turned"));
        Collections.shuffle(lines);
        String first = pick(Lang.lista("signs.start"));

        // Il cartello FINTO, visibile solo a questo giocatore
        player.sendBlockChange(at, wall);
        send(player, at, lines(first, player));

        var ticket = Gaze.take();
        Gaze.Watch watch = new Gaze.Watch(true);
        final var task = new BukkitTask[1];
        int[] ticks = {0};
        int[] turnedTicks = {0};
        int[] changes = {0};
        boolean[] wasLooking = {false};

        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ticks[0]++;
            // The gaze is checked only on even ticks.
            if ((ticks[0] & 1) == 0 && player.isOnline() && player.getWorld() == world) {
                watch.check(player, nucleo);
            }
            boolean vanished = !player.isOnline() || player.isDead() || player.getWorld() != world
                    || ticks[0] > lifeSeconds * 20
                    || player.getLocation().distanceSquared(nucleo) < vanishDistance * vanishDistance;
            if (vanished) {
                // The real block is sent back only when its chunk is loaded; shifting by 4 turns
                // block coordinates into chunk coordinates.
                if (player.isOnline() && player.getWorld() == world
                        && world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                    player.sendBlockChange(at, at.getBlock().getBlockData()); // il vero torna
                }
                task[0].cancel();
                ticket.end(watch.seen());
                return;
            }
            // Finiti i cambi o i testi, il cartello resta com'e' fino alla fine
            if (changes[0] >= maxChanges || lines.isEmpty()) return;
            boolean looking = FearPlaces.looking(player, nucleo, lookDegrees);
            if (looking) wasLooking[0] = true; // l'ha visto
            int next = step(looking, wasLooking[0], turnedTicks[0], turnTicks);
            if (next < 0) { // guardato, poi distolto abbastanza a lungo: il cartello cambia
                turnedTicks[0] = 0;
                // After a change, the player must look again before the next one can happen.
                wasLooking[0] = false;
                // Texts are removed as they are shown, so each shuffled text appears at most once.
                send(player, at, lines(lines.remove(0), player));
                changes[0]++;
                player.playSound(nucleo, Sound.BLOCK_WOOD_HIT, SoundCategory.BLOCKS, 0.25f, 0.5f);
            } else {
                turnedTicks[0] = next;
            }
        }, 1L, 1L);
        return true;
    }

    private static String pick(List<String> pool) {
        return pool.isEmpty() ? "EXIT ->" : pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    private static List<Component> lines(String text, Player player) {
        // The name is inserted before wrapping, so its length counts toward the limit.
        return lines(text.replace("%player%", player.getName()));
    }

    /** Righe su 4 linee: divise sui "|" scritti nel testo, altrimenti a capo automatico. */
    public static List<Component> lines(String text) {
        int limit = textBold ? 12 : 15;
        // With a split limit of 4, any fifth or later piece stays in the fourth line, "|"
        // included.
        String[] parts = wrap(text, limit).split("\\|", 4);
        // Con meno di 3 righe il testo parte dalla seconda linea
        List<Component> result = new ArrayList<>(List.of(Component.empty(), Component.empty(),
                Component.empty(), Component.empty()));
        // One or two pieces start on the second line, three or four on the first. "A|B" becomes
        // "", "A", "B", "".
        int start = parts.length >= 3 ? 0 : 1;
        for (int i = 0; i < parts.length && start + i < 4; i++) {
            result.set(start + i, text(Lang.colori(parts[i])));
        }
        return result;
    }

    /** Se il messaggio e' piu' lungo del limite lo spezza in righe a parole intere, separate da "|". */
    static String wrap(String text, int limit) {
        // Text that already contains "|" is left as it is, even if a line runs past the limit.
        if (text.contains("|")) return text; // spezzatura decisa dal testo: non si tocca
        // L'apertura dei colori (&/§) NON conta per il limite e si ripete a ogni capo
        String carry = text.replaceFirst("^((?:[&§][0-9a-fk-orA-FK-OR])*).*$", "$1");
        StringBuilder out = new StringBuilder();
        String sofar = "";
        for (String word : text.split(" ")) {
            String joined = sofar.isEmpty() ? word : sofar + " " + word;
            // Codes are stripped before measuring, so they never count toward the limit. The first
            // word of a line is always kept, so a single word longer than the limit stays whole on
            // its own line.
            if (!sofar.isEmpty() && joined.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "").length() > limit) {
                out.append(sofar).append('|');
                joined = carry + word;
            }
            sofar = joined;
        }
        return out.append(sofar).toString();
    }
}
