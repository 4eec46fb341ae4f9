package com.f66.backrooms.fear;

import com.f66.backrooms.generator.LightGrid;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.world.BlockLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Paure ambientali: porte che si aprono e si chiudono, passi dietro le spalle, colpi su un
 * muro, luci che si spengono una dopo l'altra, il respiro alle spalle, il tuo nome in chat
 * e una presenza che ti sta dietro.
 */
public final class Scares {

    private final JavaPlugin plugin;

    public Scares(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // =======================================================================
    //  Porta che si apre e si chiude
    // =======================================================================

    /**
     * Una porta vicina si apre quando non la stai guardando; appena la guardi, si richiude
     * quando distogli lo sguardo. In un caso su cinque si richiude anche mentre la stai
     * guardando, dopo qualche istante.
     */
    public boolean door(Player player) {
        Block door = findDoor(player, 20);
        if (door == null) return false;
        Location centre = door.getLocation().add(0.5, 1.0, 0.5);
        final boolean alien = ThreadLocalRandom.current().nextInt(5) == 0;
        final int linger = 20 + ThreadLocalRandom.current().nextInt(41);

        var task = new BukkitTask[1];
        int[] ticks = {0};
        int[] actions = {0};   // 1 apertura + max 1 chiusura, poi lo scare e' finito
        int[] lookedAt = {-1};
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ticks[0]++;
            if (!player.isOnline() || player.isDead() || !player.getWorld().equals(centre.getWorld())
                    || ticks[0] > 20 * 30 || actions[0] >= 2
                    || !centre.getWorld().isChunkLoaded(door.getX() >> 4, door.getZ() >> 4)
                    || player.getLocation().distanceSquared(centre) > 48.0 * 48.0
                    || !(door.getBlockData() instanceof Door)) {
                task[0].cancel();
                return;
            }
            boolean seen = FearPlaces.looking(player, centre, 70);
            Door d = (Door) door.getBlockData();
            if (!d.isOpen()) {
                // Si apre solo quando e' fuori dalla vista, dopo il primo secondo
                if (!seen && ticks[0] > 20) {
                    // Se qualcuno e' proprio accanto alla porta, lo scare si ferma
                    if (!centre.getNearbyPlayers(1.6).isEmpty()) {
                        task[0].cancel();
                        return;
                    }
                    if (actions[0] == 0 && !note(door)) {
                        task[0].cancel();
                        return;
                    }
                    setOpen(door, true);
                    centre.getWorld().playSound(centre, Sound.BLOCK_WOODEN_DOOR_OPEN, SoundCategory.BLOCKS, 0.8f, 0.9f);
                    actions[0]++;
                }
            } else {
                if (seen && lookedAt[0] < 0) lookedAt[0] = ticks[0];
                if (closes(lookedAt[0] >= 0, seen, alien, ticks[0] - lookedAt[0], linger)) {
                    if (actions[0] == 0 && !note(door)) {
                        task[0].cancel();
                        return;
                    }
                    setOpen(door, false);
                    BlockLedger.done(door);
                    BlockLedger.done(door.getRelative(0, 1, 0));
                    centre.getWorld().playSound(centre, Sound.BLOCK_WOODEN_DOOR_CLOSE, SoundCategory.BLOCKS, 0.9f, 0.8f);
                    actions[0]++;
                }
            }
        }, 1L, 1L);
        return true;
    }

    /** Quando si richiude (in base ai tick trascorsi dal primo sguardo sulla porta aperta). */
    static boolean closes(boolean sawIt, boolean seenNow, boolean alien, int ticksSinceSeen, int boldTicks) {
        if (!sawIt) return false;                 // non l'hai ancora guardata: resta aperta
        if (!seenNow) return true;                // appena distogli lo sguardo si richiude
        return alien && ticksSinceSeen >= boldTicks; // 20% dei casi: si chiude mentre la guardi
    }

    /** Apre/chiude il battente (entrambe le meta'). */
    public static void setOpen(Block bottom, boolean open) {
        for (Block part : new Block[]{bottom, bottom.getRelative(0, 1, 0)}) {
            if (part.getBlockData() instanceof Door door) {
                door.setOpen(open);
                part.setBlockData(door, false);
            }
        }
    }

    /** Chiede al ledger il permesso per entrambe le meta' della porta. */
    private static boolean note(Block b) {
        return BlockLedger.allow(b) && BlockLedger.allow(b.getRelative(0, 1, 0));
    }

    /** La parte bassa della porta piu' vicina, ad almeno 6 blocchi e senza nessuno accanto. */
    static Block findDoor(Player player, int radius) {
        Location at = player.getLocation();
        World world = at.getWorld();
        Block best = null;
        double bestDist = Double.MAX_VALUE;
        int cx = at.getBlockX(), cy = at.getBlockY(), cz = at.getBlockZ();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                for (int y = cy - 1; y <= cy + 1; y++) {
                    Material m = world.getType(x, y, z);
                    if (!Tag.DOORS.isTagged(m) || m == Material.CRIMSON_DOOR) continue;
                    Block b = world.getBlockAt(x, y, z);
                    if (!(b.getBlockData() instanceof Door door) || door.getHalf() != Bisected.Half.BOTTOM) continue;
                    double dist = b.getLocation().distanceSquared(at);
                    // Mai una porta troppo vicina, mai una piu' lontana della migliore, mai occupata
                    if (dist < 36 || dist >= bestDist) continue;
                    if (b.getLocation().add(0.5, 0.5, 0.5).getNearbyPlayers(1.6).isEmpty()) {
                        best = b;
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    // =======================================================================
    //  Passi dietro le spalle
    // =======================================================================

    /**
     * Passi che seguono il giocatore: uno a 4 blocchi dietro ogni 1.2 blocchi percorsi.
     * Se resta fermo, due passi piu' vicini dopo 8 e 16 tick. Girarsi verso l'ultimo passo
     * lo interrompe; dopo 10-20 secondi tutto tace.
     */
    public boolean footstepsBehind(Player player) {
        final int seconds = 10 + ThreadLocalRandom.current().nextInt(11);
        World world = player.getWorld();
        final var task = new BukkitTask[1];
        int[] ticks = {0};
        Location[] last = {player.getLocation()};
        double[] sinceStep = {0};   // distanza accumulata dall'ultimo passo vero
        int[] idle = {0};           // tick fermo dal passo precedente
        int[] creeps = {0};         // quanti passi a vuoto hai incassato sul posto
        Location[] creep = {null};

        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ticks[0]++;
            if (!player.isOnline() || player.isDead() || player.getWorld() != world
                    || ticks[0] > seconds * 20) { task[0].cancel(); return; }
            if (creep[0] != null && FearPlaces.looking(player, creep[0], 50)) { task[0].cancel(); return; }

            Location now = player.getLocation();
            double moved = now.distance(last[0]);
            last[0] = now;
            if (moved <= 0.08 || moved >= 2.0) {
                // Fermo (o teleport): i passi si avvicinano a strattoni (4, poi 3 blocchi)
                idle[0]++;
                if (idle[0] == 8 || idle[0] == 16) {
                    creeps[0]++;
                    creep[0] = step(player, extraStep(creeps[0]));
                }
                return;
            }
            creeps[0] = 0;  // ti muovi: dimenticato tutto
            sinceStep[0] += moved;
            idle[0] = 0;
            if (sinceStep[0] < 1.2) return;     // un passo ogni 1.2 blocchi percorsi
            sinceStep[0] = 0;
            creep[0] = step(player, 4);
        }, 1L, 1L);
        return true;
    }

    /** Distanza del passo a vuoto numero {@code creeps}: sempre piu' vicino, mai sotto 2. */
    static double extraStep(int creeps) {
        return Math.max(2, 5 - creeps);
    }

    /** Un passo dietro la schiena: stoffa + pietra insieme. */
    private Location step(Player player, double distance) {
        Location heel = FearPlaces.behind(player, distance);
        if (heel == null) heel = player.getLocation().add(player.getEyeLocation().getDirection().setY(0).normalize().multiply(-distance));
        // Scarpe "vere", non rumore uniforme: pitch variato a ogni passo
        float pitch = 0.8f + ThreadLocalRandom.current().nextFloat() * 0.15f;
        player.playSound(heel, Sound.BLOCK_WOOL_STEP, SoundCategory.HOSTILE, 1f, pitch);
        player.playSound(heel, Sound.BLOCK_STONE_STEP, SoundCategory.HOSTILE, 0.6f, pitch);
        return heel.clone().add(0, 1, 0);
    }

    // =======================================================================
    //  Qualcuno bussa dall'altra parte
    // =======================================================================

    /**
     * Tre colpi in sequenza dallo stesso punto di una parete entro 8 blocchi: qualcuno
     * bussa dall'altra parte.
     */
    public boolean knock(Player player) {
        Location wall = FearPlaces.wall(player, 8);
        if (wall == null) return false;
        for (int i = 0; i < 3; i++) {
            long delay = 10L * i;  // mezzo secondo tra un colpo e l'altro
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                player.playSound(wall, Sound.BLOCK_WOOD_HIT, SoundCategory.BLOCKS, 0.9f, 0.6f);
            }, delay);
        }
        return true;
    }

    // =======================================================================
    //  Le luci si spengono una dopo l'altra
    // =======================================================================

    /**
     * Le luci del livello nella direzione dello sguardo si spengono una dopo l'altra, dalla
     * piu' lontana alla piu' vicina. Segue il battito; poi le luci tornano con il beacon.
     */
    public boolean lightsTrail(Player player, BackroomsLevel level) {
        ConfigurationSection cfg = level == null ? null : level.getEventConfig("light_blink");
        if (cfg == null) return false;
        World world = player.getWorld();
        boolean grid = world.getGenerator() instanceof LightGrid;
        int lightY = grid ? ((LightGrid) world.getGenerator()).lightY() : cfg.getInt("light_y", -1);
        int spacing = Math.max(1, grid ? ((LightGrid) world.getGenerator()).lightSpacing() : cfg.getInt("light_spacing", 4));
        Material lamp = Material.matchMaterial(cfg.getString("light_material", "OCHRE_FROGLIGHT"));
        if (lightY < 0 || lamp == null) return false;

        Vector look = player.getEyeLocation().getDirection().setY(0);
        if (look.lengthSquared() < 1.0e-6) return false;
        look.normalize();
        // Le luci del livello sono una griglia regolare all'altezza lightY: percorro lo
        // sguardo dal lontano al vicino e prendo i punti della griglia (passo=spacing)
        List<Block> lights = new ArrayList<>();
        for (double far = 30; far >= 4; far -= 1.0) {
            int bx = (int) Math.floor(player.getLocation().getX() + look.getX() * far);
            int bz = (int) Math.floor(player.getLocation().getZ() + look.getZ() * far);
            int gx = Math.floorDiv(bx, spacing) * spacing;  // le luci stanno sui multipli di spacing
            int gz = Math.floorDiv(bz, spacing) * spacing;
            if (!world.isChunkLoaded(gx >> 4, gz >> 4)) continue;
            Block b = world.getBlockAt(gx, lightY, gz);
            if (b.getType() == lamp && (lights.isEmpty() || !lights.get(lights.size() - 1).equals(b))) {
                lights.add(b);
            }
        }
        if (lights.size() < 3) return false;  // troppo poche luci in vista

        BlockLedger ledger = BlockLedger.current;
        for (int i = 0; i < lights.size(); i++) {
            Block light = lights.get(i);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (light.getType() != lamp) return;
                if (ledger != null && !ledger.note(light)) return;
                light.setType(Material.AIR, false);
                player.playSound(light.getLocation(), Sound.BLOCK_LANTERN_BREAK, SoundCategory.BLOCKS, 0.9f, 0.6f);
                player.playSound(light.getLocation(), Sound.BLOCK_LEVER_CLICK, SoundCategory.BLOCKS, 0.8f, 0.5f);
            }, 5L * i); // 5 tick tra una lampada e l'altra
        }
        // Quattro battiti, uno al secondo, dopo l'ultima lampada
        for (int i = 0; i < 4; i++) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && !player.isDead())
                    player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, SoundCategory.HOSTILE, 0.8f, 1f);
            }, 5L * lights.size() + 20L * i);
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Block b : lights) {
                if (world.isChunkLoaded(b.getX() >> 4, b.getZ() >> 4) && b.getType().isAir()) {
                    b.setType(lamp, false);
                    BlockLedger.done(b);
                }
            }
            if (player.isOnline()) player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, SoundCategory.BLOCKS, 0.4f, 1.4f);
        }, 5L * lights.size() + 80L);
        return true;
    }

    // =======================================================================
    //  Il respiro nell'orecchio
    // =======================================================================

    /**
     * Respiri alle spalle, all'altezza del collo, ogni 25 tick e sempre piu' gravi. Partono
     * quando il giocatore resta fermo per 2 secondi (o comunque dopo 10) e smettono appena
     * si gira o dopo un paio di respiri.
     */
    public boolean breath(Player player) {
        World world = player.getWorld();
        final var task = new BukkitTask[1];
        int[] ticks = {0};
        int[] fired = {-1};
        int[] still = {0};
        Location[] last = {player.getLocation()};
        Location[] neck = {null};

        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ticks[0]++;
            if (!player.isOnline() || player.isDead() || player.getWorld() != world || ticks[0] > 400) {
                task[0].cancel();
                return;
            }
            // Finche' cammina il respiro aspetta (dopo 10 secondi parte comunque)
            Location now = player.getLocation();
            double moved = now.distance(last[0]);
            last[0] = now;
            if (fired[0] < 0) {
                still[0] = moved < 0.05 ? still[0] + 1 : 0;
                if (still[0] < 40 && ticks[0] < 200) return;
                fired[0] = 0;
                neck[0] = neck(player);
            }
            if (fired[0] > 0 && FearPlaces.looking(player, neck[0], 60)) { task[0].cancel(); return; }
            if (fired[0] % 25 == 0) {
                player.playSound(neck[0], Sound.ENTITY_PLAYER_BREATH, SoundCategory.HOSTILE, 1f, 0.65f - fired[0] / 500f);
            }
            fired[0]++;
            if (fired[0] > 50) task[0].cancel();  // finito di respirare
        }, 1L, 1L);
        return true;
    }

    // =======================================================================
    //  Ti chiama per nome
    // =======================================================================

    /** Una frase in chat a nome del giocatore stesso, seguita da un respiro alle spalle. */
    public boolean name(Player player) {
        List<String> lines = Lang.lista("scares.name");
        if (lines.isEmpty()) return false;
        String line = lines.get(ThreadLocalRandom.current().nextInt(lines.size()))
                .replace("%player%", player.getName());
        player.sendMessage(Component.text("<" + player.getName() + "> " + line));
        player.playSound(neck(player), Sound.ENTITY_PLAYER_BREATH, SoundCategory.HOSTILE, 0.9f, 0.6f);
        return true;
    }

    /** All'altezza degli occhi, poco meno di un blocco dietro: e' da li' che viene il respiro. */
    private static Location neck(Player player) {
        Vector back = player.getEyeLocation().getDirection().setY(0);
        if (back.lengthSquared() < 1.0e-6) back = new Vector(1, 0, 0);
        return player.getEyeLocation().subtract(back.normalize().multiply(0.8));
    }

    // =======================================================================
    //  Qualcuno ti sta dietro
    // =======================================================================

    /**
     * Un battito al secondo per dieci secondi; se c'e' spazio alle spalle, uno sguardo di
     * enderman a 3 blocchi dietro, ripetuto dopo 9 secondi.
     */
    public boolean presence(Player player) {
        World world = player.getWorld();
        for (int i = 0; i < 10; i++) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline() || player.isDead() || player.getWorld() != world) return;
                player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, SoundCategory.HOSTILE, 0.35f, 0.9f);
            }, 20L * i);
        }
        Location behind = FearPlaces.behind(player, 3);
        if (behind != null) {
            player.playSound(behind, Sound.ENTITY_ENDERMAN_STARE, SoundCategory.HOSTILE, 0.2f, 0.8f);
            // Di nuovo, nove secondi dopo
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && !player.isDead() && player.getWorld() == world)
                    player.playSound(behind, Sound.ENTITY_ENDERMAN_STARE, SoundCategory.HOSTILE, 0.25f, 0.7f);
            }, 10L * 18);
        }
        return true;
    }

    // =======================================================================
    //  Qualcosa si e' mosso nel vuoto
    // =======================================================================

    /** Un suono debole e casuale da 4-7 blocchi dietro le spalle. */
    public void watched(Player player) {
        Location far = FearPlaces.behind(player, 4 + ThreadLocalRandom.current().nextInt(4));
        if (far == null) return;
        Sound[] voice = {Sound.BLOCK_WOOL_STEP, Sound.BLOCK_STONE_STEP, Sound.ENTITY_ENDERMAN_STARE, Sound.BLOCK_CHEST_CLOSE};
        player.playSound(far, voice[ThreadLocalRandom.current().nextInt(voice.length)],
                SoundCategory.HOSTILE, 0.15f, 0.8f);
    }
}
