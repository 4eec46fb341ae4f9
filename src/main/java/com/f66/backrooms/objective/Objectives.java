package com.f66.backrooms.objective;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.chat.Notices;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.ConfigDrivenLevel;
import com.f66.backrooms.player.BackroomsPlayerState;
import com.f66.backrooms.world.BlockLedger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Lectern;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.BubbleColumn;
import org.bukkit.block.data.type.Switch;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class Objectives implements Listener {

    /**
     * Read by booksOf; when null, booksOf answers -1.
     */
    public static Objectives current;

    /** Il tipo di obiettivo di un livello, dal config del livello. */
    public enum Kind { BOOKS, REACH, WALK, TEXT }

    /** Offset di blocco dentro un chunk in cui si prova un obiettivo, dal centro verso i bordi. */
    private static final int OFFSETS[][] = offsets();

    /** I quattro lati orizzontali provati per appoggiarsi a un muro. */
    private static final BlockFace SIDES[] = {
        BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST
    };

    /** Frecce della bussola, dritto davanti e in senso orario di 45°. */
    private static final String ARROWS[] = {
        "\u2191", "\u2197", "\u2192", "\u2198", "\u2193", "\u2199", "\u2190", "\u2196"
    };

    private final BackroomsPlugin core;

    /** Il segno, scritto sull'oggetto, dei libri gia' contati. */
    private final NamespacedKey counted;

    /** Crea un libro da scrivania. */
    private final Function<Random, ItemStack> deskBook;

    /** L'obiettivo in corso, per giocatore. */
    private final Map<UUID, Goal> goals = new HashMap<>();

    private boolean enabled = true;
    private boolean bar = true;
    private int soundEvery = 4;
    private String keySound = "block.chain.hit";
    private float keyPitch = 0.6f;

    public Objectives( final BackroomsPlugin core, final Function<Random, ItemStack> deskBook ) {
        this.core = core;
        this.deskBook = deskBook;
        counted = new NamespacedKey( core.getJavaPlugin(), "counted_book" );
    }

    /** Carica le impostazioni generali degli obiettivi: il contenuto sta nel livello. */
    public void loadConfig( final ConfigurationSection config ) {
        if ( config == null )
            return;
        enabled = config.getBoolean( "enabled", true );
        bar = config.getBoolean( "bar", true );
        // The floor of 1 keeps the goal.seconds modulo from dividing by zero.
        soundEvery = Math.max( 1, config.getInt( "sound_every_seconds", 4 ) );
        keySound = config.getString( "key_sound", keySound );
        keyPitch = (float) config.getDouble( "key_pitch", keyPitch );
    }

    /**
     * Parte l'obiettivo del livello per il giocatore, se il livello ne scrive uno.
     * I libri gia' nello zaino vengono marcati e non contano.
     */
    public void begin( final Player player, final ConfigDrivenLevel level, final BackroomsPlayerState state ) {
        final ConfigurationSection cfg = level.getObjectiveConfig();
        if ( !this.enabled || cfg == null )
            return;
        final UUID id = player.getUniqueId();
        Goal goal = this.goals.get( id );
        if ( goal != null ) {
            if ( goal.levelId.equals( level.getId() ) && goal.worldId.equals( player.getWorld().getUID() ) ) {
                // Stesso livello e stesso mondo (rinascita): l'obiettivo e il conto restano.
                goal.diedTick = -1;
                if ( goal.kind == Kind.BOOKS )
                    state.setCustomData( "items_needed", String.valueOf( goal.need ) );
                this.markAll( player.getInventory() );
                this.showBar( player, goal, this.progress( player, goal ) );
                this.hint( player, goal );
                goal.lastProgress = System.currentTimeMillis();
                this.core.getJavaPlugin().getLogger()
                    .info( "backrooms: goal of " + player.getName() + " in " + goal.levelId + " kept (reborn)" );
                return;
            }
            // A goal from an earlier entry ends before being replaced. It is still in the map at
            // this point, so end's shared-chunk check skips it by identity (other != goal).
            this.end( id, goal ); // era un ingresso precedente: si volta pagina
        }
        this.goals.put( id, goal = new Goal( level.getId(), player.getWorld().getUID(),
            kind( cfg.getString( "type", "reach" ) ), cfg, player.getLocation() ) );
        if ( goal.kind == Kind.BOOKS ) {
            // Il numero salvato nello stato del giocatore, altrimenti quello del config.
            goal.need = parse( state.getCustomData( "items_needed" ), cfg.getInt( "books", 5 ) );
            // Books already carried are marked now, so only books gained after entry count.
            this.markAll( player.getInventory() );
        } else if ( goal.kind == Kind.WALK )
            goal.walk = Math.max( 1, cfg.getInt( "walk", 600 ) );
        // Le chiavi: leve da tirare prima che si apra l'uscita.
        final String build = cfg.getString( "build", "none" );
        // Keys exist only for REACH goals that build something; every other kind gets keysNeed 0.
        goal.keysNeed = goal.kind == Kind.REACH && !"none".equals( build )
            ? Math.max( 0, cfg.getInt( "keys", 0 ) ) : 0;
        goal.keysLeft = goal.keysNeed;
        // While keys remain, chat and bar use the shared keys texts; otherwise the level's own
        // texts are used. A key missing from Lang sends nothing.
        final String headline = goal.keysLeft > 0 ? "objective.keys.chat" : "levels." + goal.levelId + ".objective";
        if ( Lang.ha( headline ) )
            Notices.say( player, Lang.c( player, headline, "n", goal.need,
                "max", goal.kind == Kind.WALK ? goal.walk : goal.keysLeft > 0 ? goal.keysNeed : goal.need ) );
        this.showBar( player, goal, 0f );
        if ( "none".equals( build ) )
            return;
        if ( goal.keysLeft > 0 ) {
            // Le leve si piazzano a cerchio intorno all'origine.
            goal.keysCount = Math.max( goal.keysNeed, cfg.getInt( "key_count", goal.keysNeed + 1 ) );
            final int keyDistance[] = range( cfg, "key_distance", 80, 200 );
            this.spread( player, goal, "lever", keyDistance[0], keyDistance[1], goal.keysCount, goal.origin );
            return;
        }
        final int distanza[] = range( cfg, "distance", 60, 120 );
        this.spread( player, goal, build, distanza[0], distanza[1], Math.max( 1, cfg.getInt( "count", 1 ) ), goal.origin );
    }

    /**
     * Piazza gli obiettivi a cerchio intorno all'origine: angolo di partenza casuale, poi
     * una fetta uguale per ciascuno, cosi' non si pestano.
     */
    private void spread( final Player player, final Goal goal, final String build,
                         final int min, final int max, final int count, final Location around ) {
        // Each piece gets its own wedge of 2π/count. With count 4 and a random base, the wedges
        // are base..base+90°, base+90°..base+180° and so on, so no two pieces share a direction.
        // Both callers pass a count of at least 1.
        final double slice = 2 * Math.PI / count;
        final double base = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
        for ( int i = 0; i < count; i++ )
            this.place( player, goal, build, min, max, base + i * slice, slice, 0, around );
    }

    /** Una coppia "min max" dal config, raddrizzata, o il fallback. */
    private static int[] range( final ConfigurationSection cfg, final String key, final int min, final int max ) {
        final java.util.List<Integer> range = cfg.getIntegerList( key );
        // Only a list of exactly two numbers is used, and it is ordered so min <= max: [200, 80]
        // becomes 80..200. Any other length, an absent key included, gives the fallback.
        return range.size() == 2
            ? new int[]{ Math.min( range.get( 0 ), range.get( 1 ) ), Math.max( range.get( 0 ), range.get( 1 ) ) }
            : new int[]{ min, max };
    }

    /** Una leva cliccata in un mondo delle backrooms: se appartiene a un obiettivo, la si tira. */
    @EventHandler( priority = EventPriority.HIGH, ignoreCancelled = true )
    public void onLever( final PlayerInteractEvent event ) {
        final Block block = event.getClickedBlock();
        if ( event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
            || block == null || block.getType() != Material.LEVER || !block.getWorld().getName().startsWith( "bkrms_" ) )
            return;
        // Walks a copy of the entries. The first goal in this world with keys left and a lever on
        // this block wins. The pull counts for that goal's owner, whoever clicked, and
        // Bukkit.getPlayer is null for an offline owner, which pull accepts.
        for ( final var entry : new ArrayList<>( this.goals.entrySet() ) ) {
            final Goal goal = entry.getValue();
            if ( goal.keysLeft <= 0 || !goal.worldId.equals( block.getWorld().getUID() ) )
                continue;
            final int index = indexOf( goal.metas, block );
            if ( index < 0 )
                continue;
            this.pull( Bukkit.getPlayer( entry.getKey() ), goal, index, block );
            return;
        }
    }

    private static int indexOf( final List<Location> metas, final Block block ) {
        for ( int i = 0; i < metas.size(); i++ ) {
            final Location meta = metas.get( i );
            if ( meta.getBlockX() == block.getX() && meta.getBlockY() == block.getY() && meta.getBlockZ() == block.getZ() )
                return i;
        }
        return -1;
    }

    /**
     * Tira la leva: la si toglie dall'elenco con il suo contorno, si fa rumore, si aggiorna
     * il conto. Tirata l'ultima, si apre l'uscita.
     */
    private void pull( final Player player, final Goal goal, final int index, final Block block ) {
        // metas and glows are parallel lists with one entry per placed piece. Removing the same
        // index from both keeps them aligned; the size check covers a meta that got no glow.
        final Location meta = goal.metas.remove( index );
        if ( index < goal.glows.size() )
            goal.glows.remove( index ).remove();
        // The meta is already out of metas, so the chunk stays pinned only for another piece in
        // it.
        this.unpin( goal, meta );
        goal.keysLeft--;
        goal.lastProgress = System.currentTimeMillis();
        // With best reset, the first distance measured to the next lever sets a new record without
        // counting as progress.
        goal.best = Double.MAX_VALUE; // ricomincia la misura della distanza
        final Location spot = block.getLocation().add( 0.5, 0.5, 0.5 );
        spot.getWorld().playSound( spot, Sound.BLOCK_IRON_DOOR_CLOSE, SoundCategory.BLOCKS, 3f, 0.5f );
        spot.getWorld().playSound( spot, Sound.BLOCK_CHAIN_BREAK, SoundCategory.BLOCKS, 3f, 0.6f );
        this.core.getJavaPlugin().getLogger().info( "backrooms: lever pulled in " + goal.levelId
            + " (" + (goal.keysNeed - goal.keysLeft) + "/" + goal.keysNeed + ")"
            + (player == null ? "" : " for " + player.getName()) );
        // For an offline owner the pull is still counted, but no title, bar or exit follows.
        if ( player == null || !player.isOnline() )
            return;
        if ( this.core.getSegugio() != null )
            this.core.getSegugio().alert( player, spot );
        if ( goal.keysLeft > 0 ) {
            player.showTitle( Title.title( Component.empty(),
                Lang.c( player, "objective.keys.pulled",
                    "n", goal.keysNeed - goal.keysLeft, "max", goal.keysNeed ),
                Title.Times.times( java.time.Duration.ofMillis( 300 ), java.time.Duration.ofSeconds( 3 ),
                    java.time.Duration.ofSeconds( 1 ) ) ) );
            this.showBar( player, goal, this.progress( player, goal ) );
            return;
        }
        this.open( player, goal );
    }

    /** L'uscita: leve e contorni si tolgono, la misura si azzera e si piazza l'uscita lontano dal giocatore. */
    private void open( final Player player, final Goal goal ) {
        // Also reached from leverDone when no lever stands. Everything left from the key phase is
        // cleared before the exit is placed.
        goal.keysLeft = 0;
        for ( final BlockDisplay glow : goal.glows )
            glow.remove();
        goal.glows.clear();
        goal.metas.clear();
        this.unpinAll( goal );
        // startDist is set again by the asynchronous placement; until then REACH progress reads 0.
        goal.startDist = 0;
        goal.best = Double.MAX_VALUE;
        goal.lastProgress = System.currentTimeMillis();
        player.showTitle( Title.title( Component.empty(), Lang.c( player, "objective.keys.open" ),
            Title.Times.times( java.time.Duration.ofMillis( 300 ), java.time.Duration.ofSeconds( 4 ),
                java.time.Duration.ofSeconds( 1 ) ) ) );
        // La frase dell'obiettivo del livello.
        final String objective = "levels." + goal.levelId + ".objective";
        if ( Lang.ha( objective ) )
            Notices.say( player, Lang.c( player, objective, "n", goal.need, "max", goal.need ) );
        // L'uscita vera, lontana dal giocatore, in una direzione qualsiasi.
        final int distanza[] = range( goal.cfg, "distance", 150, 250 );
        // The exit circle is centred on where the player stands now, not on goal.origin, and the
        // whole turn (span 2π) is allowed. The height still comes from goal.origin inside place.
        this.place( player, goal, goal.cfg.getString( "build", "none" ), distanza[0], distanza[1],
            ThreadLocalRandom.current().nextDouble() * Math.PI * 2, Math.PI * 2, 0, player.getLocation() );
        this.showBar( player, goal, 0f );
        this.core.getJavaPlugin().getLogger().info( "backrooms: the exit of " + goal.levelId + " opens for " + player.getName() );
    }

    /**
     * Il piazzamento di una leva ha dato il suo esito. Finiti tutti i tentativi, se in piedi
     * ci sono meno leve di quelle ancora da tirare, il conto si riduce a quelle che ci sono.
     */
    private void leverDone( final Player player, final Goal goal, final boolean found ) {
        if ( found )
            goal.keysPlaced++;
        else
            goal.keysFailed++;
        // Waits until all keysCount placements have reported, success or failure. After the exit
        // has opened, nothing is adjusted.
        if ( goal.keysPlaced + goal.keysFailed < goal.keysCount || !(goal.keysLeft > 0) )
            return;
        final int tirate = goal.keysNeed - goal.keysLeft; // leve gia' tirate
        final int visible = goal.metas.size();            // leve in piedi ora
        if ( visible >= goal.keysLeft )
            return;
        // Example: keysNeed 3, 4 levers tried, 2 placed and 1 already pulled gives tirate 1 and
        // visible 1, so keysNeed becomes 2 and keysLeft 1. With none standing, the exit opens at
        // once.
        goal.keysNeed = tirate + visible;
        goal.keysLeft = visible;
        core.getJavaPlugin().getLogger().warning( "backrooms: only " + visible + " levers stand for "
            + player.getName() + " in " + goal.levelId );
        if ( goal.keysLeft == 0 )
            this.open( player, goal ); // nessuna leva in piedi: l'uscita si apre subito
    }

    /** Aggiorna l'obiettivo del giocatore: progresso, barra, bussola, suoni e suggerimenti. */
    public void tick( final Player player, final BackroomsLevel level ) {
        final Goal goal = this.goals.get( player.getUniqueId() );
        if ( goal == null || !goal.levelId.equals( level.getId() )
            || !goal.worldId.equals( player.getWorld().getUID() ) || player.isDead() )
            return;
        // Each call advances seconds by one. Every period below (block renewal, shelf scan, sound,
        // hints, glow pulse) counts in these calls.
        goal.seconds++;
        // Ogni 600 giri rinnova la custodia dei blocchi piazzati, solo nei chunk caricati.
        if ( goal.seconds % 600 == 0 ) {
            for ( final Block b : goal.blocks )
                if ( b.getWorld().isChunkLoaded( b.getX() >> 4, b.getZ() >> 4 ) )
                    com.f66.backrooms.world.BlockLedger.keep( b, KEEP_MS );
        }

        final long now = System.currentTimeMillis();
        if ( goal.kind == Kind.BOOKS )
            this.count( player.getInventory(), goal );
        final Location target = this.target( player, goal );
        final double distance = target == null ? -1 : flat( player.getLocation(), target );
        // Vale come progresso solo un avvicinamento di oltre 15 blocchi dal record.
        if ( distance >= 0 && distance < goal.best - 15 ) {
            if ( goal.best != Double.MAX_VALUE )
                goal.lastProgress = now;
            goal.best = distance;
        }
        if ( goal.kind == Kind.WALK ) {
            // Il record di distanza dallo spawn del mondo: conta solo un nuovo record di oltre 15 blocchi.
            final int away = (int) flat( player.getLocation(), player.getWorld().getSpawnLocation() );
            // Example: with bestWalk 200, only a distance above 215 counts as progress.
            if ( away > goal.bestWalk + 15 ) {
                goal.bestWalk = away;
                goal.lastProgress = now;
            }
        }

        // Gli scaffali vicini si cercano un giro si' e uno no: scorrere le tile entity costa.
        if ( goal.kind == Kind.BOOKS && goal.seconds % 2 == 0 )
            goal.shelf = shelves( player );
        this.glow( player, goal );

        // La bussola nella barra: freccia e, tranne per il walk, quanto si e' vicini.
        final Location to = this.aim( player, goal, target );
        // The suffix is two spaces, an arrow, then the near word. WALK shows only the arrow, since
        // its aim point is always 10 blocks ahead.
        goal.barSuffix = to == null ? ""
            : "  " + ARROWS[arrowIndex( player.getLocation().getYaw(),
                to.getX() - player.getX(), to.getZ() - player.getZ() )]
                + (goal.kind == Kind.WALK ? ""
                : " " + Lang.t( player, nearWord( this.flat( player.getLocation(), to ) ) ) );
        this.showBar( player, goal, this.progress( player, goal ) );

        final int hear = goal.cfg.getInt( "hear_distance", 48 );
        final int every = Math.max( 1, goal.cfg.getInt( "sound_every_seconds", this.soundEvery ) );
        // The volume is hear/16 with a floor of 1, so hear 48 gives 3. A Minecraft sound above
        // volume 1 carries about 16 blocks per unit, so the call reaches out to roughly
        // hear_distance.
        if ( target != null && distance <= hear && goal.seconds % every == 0 )
            this.sound( player, goal, target, Math.max( 1f, hear / 16f ) );

        // Il primo suggerimento dopo hint_first_seconds, poi uno ogni hint_every_seconds.
        final int first = Math.max( 5, goal.cfg.getInt( "hint_first_seconds", 45 ) );
        final int hintEvery = Math.max( 10, goal.cfg.getInt( "hint_every_seconds", 90 ) );
        if ( goal.seconds == first
            || goal.seconds > first && ( goal.seconds - first ) % hintEvery == 0 )
            this.hint( player, goal );
    }

    /**
     * Il punto della bussola: per il walk un punto davanti, lontano dallo spawn; per il
     * resto l'obiettivo o lo scaffale pieno piu' vicino. Null se non c'e' nulla da indicare.
     */
    private static Location aim( final Player player, final Goal goal, final Location target ) {
        if ( goal.kind == Kind.WALK ) {
            final Location spawn = player.getWorld().getSpawnLocation();
            Vector via = new Vector( player.getX() - spawn.getX(), 0, player.getZ() - spawn.getZ() );
            // Entro 8 blocchi dallo spawn la direzione non dice nulla: si usa quella dello sguardo.
            if ( via.lengthSquared() < 64 )
                via = player.getLocation().getDirection().setY( 0 );
            // Looking straight up or down leaves no horizontal direction, so there is nothing to
            // point at.
            if ( via.lengthSquared() < 1.0e-6 )
                return null;
            return player.getLocation().add( via.normalize().multiply( 10 ) );
        }
        Location best = target;
        // A loaded full shelf wins over the target when its flat distance is shorter.
        if ( goal.shelf != null && ( best == null || flat( player.getLocation(), goal.shelf ) < flat( player.getLocation(), best ) ) )
            best = goal.shelf;
        return best;
    }

    /** L'indice della freccia verso il bersaglio, relativo a dove guarda il giocatore. */
    static int arrowIndex( final double yaw, final double dx, final double dz ) {
        // La direzione del bersaglio in gradi di mondo (0 = sud, -90 = est)...
        final double mondo = Math.toDegrees( Math.atan2( -dx, dz ) );
        // ...e da dove la si GUARDA: dritto davanti e' 0, un quarto di giro dopo 2 o 6.
        final double davanti = ( ( mondo - yaw ) % 360 + 540 ) % 360 - 180;
        // Example: with yaw 0 (facing south, +z) and the target due east (dx 1, dz 0), the world
        // angle is -90 and the relative angle is -90. Then -90/45 = -2, and floorMod gives 6, the
        // left arrow, because east is on the left of someone facing south. ARROWS must stay in
        // clockwise order starting from straight ahead.
        return Math.floorMod( (int) Math.round( davanti / 45 ), ARROWS.length );
    }

    /** Come si e' vicini, a parole. */
    static String nearWord( final double distance ) {
        return distance < 20 ? "objective.close" : distance < 60 ? "objective.near" : "objective.far";
    }

    /**
     * Mostra i contorni degli obiettivi abbastanza vicini, solo a questo giocatore, con un
     * palpito lento. Gli scaffali svuotati perdono il contorno.
     */
    private void glow( final Player player, final Goal goal ) {
        if ( goal.glows.isEmpty() )
            return;
        final double blocks = goal.cfg.getDouble( "glow_distance", 30 );
        for ( int i = 0; i < goal.glows.size(); i++ ) {
            final BlockDisplay glow = goal.glows.get( i );
            if ( !glow.isValid() )
                continue;
            // Scaffale svuotato: via il contorno e il chunk tenuto caricato.
            if ( goal.kind == Kind.BOOKS && i < goal.metas.size()
                && !( goal.metas.get( i ).getBlock().getState( false ) instanceof ChiseledBookshelf shelf
                    && !shelf.getInventory().isEmpty() ) ) {
                glow.remove();
                this.unpin( goal, goal.metas.get( i ) );
                continue;
            }
            final boolean near = glow.getWorld().equals( player.getWorld() )
                && this.flat( player.getLocation(), glow.getLocation() ) <= blocks;
            if ( near ) {
                player.showEntity( this.core.getJavaPlugin(), glow );
                // Glows on two calls and off two calls.
                glow.setGlowing( goal.seconds % 4 < 2 ); // un palpito lento, non una luce fissa
            } else
                player.hideEntity( this.core.getJavaPlugin(), glow );
        }
    }

    /**
     * Cerca gli scaffali pieni entro 10 blocchi, fa scintillare gli otto piu' vicini e
     * restituisce il centro del piu' vicino, o null.
     */
    private static Location shelves( final Player player ) {
        final World world = player.getWorld();
        final int x = player.getLocation().getBlockX();
        final int y = player.getLocation().getBlockY();
        final int z = player.getLocation().getBlockZ();
        final int raggio = 10;
        final List<Block> trovati = new ArrayList<>();
        // These chunk bounds cover the ±10 block square. Unloaded chunks are skipped, never
        // loaded, and only shelves from y-1 to y+2 are taken.
        for ( int cx = ( x - raggio ) >> 4; cx <= ( x + raggio ) >> 4; cx++ )
            for ( int cz = ( z - raggio ) >> 4; cz <= ( z + raggio ) >> 4; cz++ ) {
                if ( !world.isChunkLoaded( cx, cz ) )
                    continue;
                for ( final BlockState state : world.getChunkAt( cx, cz ).getTileEntities(
                    b -> b.getType() == Material.CHISELED_BOOKSHELF && Math.abs( b.getX() - x ) <= raggio
                        && Math.abs( b.getZ() - z ) <= raggio && b.getY() >= y - 1 && b.getY() <= y + 2, false ) )
                    if ( state instanceof ChiseledBookshelf shelf && !shelf.getInventory().isEmpty() )
                        trovati.add( state.getBlock() );
            }
        if ( trovati.isEmpty() )
            return null;
        final Location qui = player.getLocation();
        // The sort uses 3D distance, while aim compares flat distance.
        trovati.sort( ( a, b ) -> Double.compare( a.getLocation().distanceSquared( qui ),
            b.getLocation().distanceSquared( qui ) ) );
        // Le particelle sugli otto piu' vicini, non su uno solo.
        for ( int i = 0; i < Math.min( 8, trovati.size() ); i++ ) {
            final Location su = trovati.get( i ).getLocation().add( 0.5, 0.6, 0.5 );
            player.spawnParticle( Particle.ENCHANT, su, 14, 0.45, 0.45, 0.45, 0.6 );
        }
        // The returned point is centred in x and z, at the block's own y.
        return trovati.get( 0 ).getLocation().add( 0.5, 0, 0.5 );
    }

    /** Chiude l'obiettivo del giocatore, tranne che nel tick in cui e' morto. */
    public void forget( final UUID playerId ) {
        final Goal goal = this.goals.get( playerId );
        if ( goal == null )
            return;
        // Morto in questo stesso tick: l'obiettivo resta per la rinascita.
        if ( goal.diedTick == Bukkit.getCurrentTick() )
            return;
        this.goals.remove( playerId );
        this.end( playerId, goal );
    }

    /** Segna il tick della morte, cosi' forget non chiude l'obiettivo in quello stesso tick. */
    @EventHandler( priority = EventPriority.HIGHEST )
    public void onDeath( final PlayerDeathEvent event ) {
        final Goal goal = this.goals.get( event.getEntity().getUniqueId() );
        if ( goal != null )
            goal.diedTick = Bukkit.getCurrentTick();
    }

    /**
     * Clic destro su uno scaffale pieno senza un libro in mano: se non si punta un libro
     * sul fronte, si prende il primo libro dello scaffale.
     */
    @EventHandler( priority = EventPriority.HIGH, ignoreCancelled = true )
    public void onShelf( final PlayerInteractEvent event ) {
        final Block block = event.getClickedBlock();
        if ( event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
            || block == null || block.getType() != Material.CHISELED_BOOKSHELF
            || !block.getWorld().getName().startsWith( "bkrms_" ) )
            return;
        // Holding a book that fits a chiseled bookshelf leaves the vanilla placement alone.
        if ( event.getItem() != null && Tag.ITEMS_BOOKSHELF_BOOKS.isTagged( event.getItem().getType() ) )
            return; // il giocatore vuole mettere un libro: gesto normale
        if ( !( block.getState( false ) instanceof ChiseledBookshelf shelf ) || shelf.getInventory().isEmpty() )
            return;
        // Un libro puntato sul fronte dello scaffale: gesto normale.
        if ( event.getClickedPosition() != null && block.getBlockData() instanceof org.bukkit.block.data.Directional d
            && event.getBlockFace() == d.getFacing() ) {
            final int slot = shelf.getSlot( event.getClickedPosition() );
            if ( slot >= 0 && shelf.getInventory().getItem( slot ) != null )
                return;
        }
        // Otherwise the event is cancelled and only the first non-empty slot moves to the player.
        // What does not fit in the inventory drops at the player's feet.
        event.setCancelled( true );
        final ItemStack[] contents = shelf.getInventory().getContents();
        for ( int i = 0; i < contents.length; i++ ) {
            if ( contents[i] == null || contents[i].isEmpty() )
                continue;
            final ItemStack book = contents[i];
            shelf.getInventory().setItem( i, null );
            for ( final ItemStack dropped : event.getPlayer().getInventory().addItem( book ).values() )
                block.getWorld().dropItem( event.getPlayer().getLocation(), dropped );
            block.getWorld().playSound( block.getLocation().add( 0.5, 0.5, 0.5 ),
                org.bukkit.Sound.BLOCK_CHISELED_BOOKSHELF_PICKUP, SoundCategory.BLOCKS, 1f, 1f );
            return;
        }
    }

    /** Cambiare mondo chiude l'obiettivo. */
    @EventHandler
    public void onWorld( final PlayerChangedWorldEvent event ) {
        final Goal goal = this.goals.get( event.getPlayer().getUniqueId() );
        // The event fires after the change, so getWorld is the new world. The goal ends only when
        // that differs from the goal's world.
        if ( goal != null && !goal.worldId.equals( event.getPlayer().getWorld().getUID() ) ) {
            this.goals.remove( event.getPlayer().getUniqueId() );
            this.end( event.getPlayer().getUniqueId(), goal );
        }
    }

    /** Chiude tutti gli obiettivi e libera i loro chunk. */
    public void stop() {
        for ( final var entry : new ArrayList<>( this.goals.entrySet() ) ) {
            // Each goal leaves the map before its end, so end's sharing scan sees only goals not
            // yet stopped. The last goal holding a chunk is therefore the one that drops its
            // ticket.
            this.goals.remove( entry.getKey() ); // come in onWorld: fuori dalla mappa prima di end
            this.end( entry.getKey(), entry.getValue() );
        }
        this.goals.clear();
    }

    /**
     * I libri contati finora per l'obiettivo a libri del giocatore, aggiornati adesso;
     * -1 se non ne ha uno in questo mondo.
     */
    public static int booksOf( final Player player ) {
        final Objectives current = Objectives.current;
        // With no instance, no goal, a goal of another kind or a goal in another world, the answer
        // is -1.
        final Goal goal = current == null ? null : current.goals.get( player.getUniqueId() );
        if ( goal == null || goal.kind != Kind.BOOKS || !goal.worldId.equals( player.getWorld().getUID() ) )
            return -1;
        // New books are counted and marked before answering.
        current.count( player.getInventory(), goal );
        return goal.books;
    }

    /** Una riga che descrive l'obiettivo in corso e le posizioni dei suoi pezzi. */
    public String describe( final Player player ) {
        final Goal goal = this.goals.get( player.getUniqueId() );
        if ( goal == null )
            return "none";
        final StringBuilder out = new StringBuilder( goal.kind.name().toLowerCase() )
            .append( " in " ).append( goal.levelId );
        if ( goal.kind == Kind.BOOKS )
            out.append( ' ' ).append( goal.books ).append( '/' ).append( goal.need );
        if ( goal.keysNeed > 0 )
            out.append( " keys " ).append( goal.keysNeed - goal.keysLeft ).append( '/' ).append( goal.keysNeed );
        for ( Location meta : goal.metas )
            out.append( " @" ).append( meta.getBlockX() ).append( ',' ).append( meta.getBlockY() )
                .append( ',' ).append( meta.getBlockZ() );
        return out.toString();
    }

    private void unpin( final Goal goal, final Location meta ) {
        final int chunkX = meta.getBlockX() >> 4;
        final int chunkZ = meta.getBlockZ() >> 4;
        final long key = Chunk.getChunkKey( chunkX, chunkZ );
        if ( !goal.chunks.contains( key ) )
            return;
        for ( int i = 0; i < goal.metas.size(); i++ ) {
            final Location other = goal.metas.get( i );
            // The ticket stays while another piece of this goal lies in the same chunk. For BOOKS,
            // a shelf whose glow was removed after emptying no longer holds it.
            if ( other == meta || other.getBlockX() >> 4 != chunkX || other.getBlockZ() >> 4 != chunkZ
                || goal.kind == Kind.BOOKS && ( i >= goal.glows.size() || !goal.glows.get( i ).isValid() ) )
                continue;
            return;
        }
        goal.chunks.remove( key );
        this.release( goal, key );
    }

    private void unpinAll( final Goal goal ) {
        for ( final Long key : new ArrayList<>( goal.chunks ) ) {
            goal.chunks.remove( key );
            this.release( goal, key );
        }
    }

    private void release( final Goal goal, final long key ) {
        final World world = Bukkit.getWorld( goal.worldId );
        // With the world unloaded there is no ticket to remove.
        if ( world == null )
            return;
        for ( final Goal other : this.goals.values() )
            if ( other != goal && other.worldId.equals( goal.worldId ) && other.chunks.contains( key ) )
                return;
        // Chunk.getChunkKey packs chunk x in the low 32 bits and z in the high 32 bits, and the
        // casts unpack them. A plugin ticket is one per plugin, not counted, so it is removed only
        // when no other goal in the same world still lists this chunk.
        world.removePluginChunkTicket( (int) key, (int) ( key >> 32 ), this.core.getJavaPlugin() );
    }

    private void end( final UUID playerId, final Goal goal ) {
        final Player player = Bukkit.getPlayer( playerId );
        if ( goal.bar != null && player != null )
            player.hideBossBar( goal.bar );
        for ( final BlockDisplay glow : goal.glows )
            glow.remove();
        goal.glows.clear();
        final World world = Bukkit.getWorld( goal.worldId );
        // With the goal's world gone, the block ledger entries and chunk tickets are left as they
        // are.
        if ( world == null )
            return;
        com.f66.backrooms.world.BlockLedger.release( goal.blocks );
        // I chunk tenuti caricati si liberano, se nessun altro obiettivo li usa.
        for ( final Long key : goal.chunks ) {
            // Same sharing rule as release: one removal drops the plugin's only ticket on the
            // chunk, so a chunk still listed by another goal in this world keeps it.
            boolean condiviso = false;
            for ( final Goal other : this.goals.values() )
                condiviso |= other != goal && other.worldId.equals( goal.worldId ) && other.chunks.contains( key );
            if ( !condiviso )
                world.removePluginChunkTicket( (int) (long) key, (int) ( key >> 32 ), this.core.getJavaPlugin() );
        }
    }

    /**
     * Prova a piazzare un obiettivo a una distanza casuale tra min e max da origin, dentro
     * la fetta d'angolo data; fino a 8 tentativi, ciascuno in un chunk caricato in asincrono.
     */
    private void place( final Player player, final Goal goal, final String kind, final int min, final int max, final double a, final double span, final int attempt, final Location origin ) {
        final boolean leva = "lever".equals( kind );
        // After 8 attempts the piece is given up. A lever reports the failure so leverDone can
        // shrink the count.
        if ( attempt >= 8 ) {
            this.core.getJavaPlugin().getLogger().warning( "backrooms: no place for the goal (" + kind + ") of "
                + player.getName() + " in " + goal.levelId );
            if ( leva )
                this.leverDone( player, goal, false );
            return;
        }
        final World world = player.getWorld();
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        // Un angolo casuale dentro la fetta.
        final double angle = a + random.nextDouble() * span;
        // Una distanza casuale tra min e max.
        final double distance = min + random.nextDouble() * ( max - min );
        final int x = (int) Math.floor( origin.getX() + Math.cos( angle ) * distance );
        final int z = (int) Math.floor( origin.getZ() + Math.sin( angle ) * distance );
        world.getChunkAtAsync( x >> 4, z >> 4 ).whenComplete( ( chunk, error ) -> {
            // The chunk loads asynchronously. By the time the callback runs, the goal may be ended
            // or replaced or the player gone, and then nothing is built. The identity check
            // against the map catches a replaced goal.
            if ( this.goals.get( player.getUniqueId() ) != goal || !player.isOnline() )
                return; // obiettivo chiuso o sostituito, o giocatore uscito
            if ( leva && goal.keysLeft <= 0 )
                return; // le leve sono gia' state tirate tutte
            try {
                // The height comes from goal.origin even when origin is the player's later
                // position.
                Location spot = error == null && chunk != null
                    ? spot( chunk, goal.origin.getBlockY(), kind ) : null;
                if ( spot == null ) {
                    this.place( player, goal, kind, min, max, a, span, attempt + 1, origin ); // altrove!
                    return;
                }
                // The ticket keeps the chunk loaded while the piece exists. Its key goes into
                // goal.chunks so unpin, release and end can drop it.
                chunk.addPluginChunkTicket( this.core.getJavaPlugin() );
                goal.chunks.add( chunk.getChunkKey() );
                if ( leva )
                    spot = leverSpot( spot );
                this.build( goal, spot, kind );
                goal.metas.add( spot );
                this.outline( goal, spot, kind );
                // startDist ends as the farthest non-lever piece from origin, which is the base of
                // REACH progress.
                final double length = flat( origin, spot );
                if ( leva )
                    this.leverDone( player, goal, true );
                else
                    goal.startDist = Math.max( goal.startDist, length );
                this.core.getJavaPlugin().getLogger().info( String.format( Locale.ROOT,
                    "backrooms: goal of %s in %s: %s at %d %d %d (%.0f blocks away)",
                    player.getName(), goal.levelId, kind,
                    spot.getBlockX(), spot.getBlockY(), spot.getBlockZ(), length ) );
            } catch ( final RuntimeException failed ) {
                // Any runtime failure is logged and this attempt ends here.
                this.core.getJavaPlugin().getLogger().log( Level.WARNING,
                    "backrooms: goal of " + player.getName() + " not built", failed );
            }
        } );
    }

    /** Il contorno luminoso del piazzamento, visibile solo a chi lo deve vedere. */
    private void outline( final Goal goal, final Location spot, final String kind ) {
        final World world = spot.getWorld();
        final int x = spot.getBlockX(), y = spot.getBlockY(), z = spot.getBlockZ();
        Location box = new Location( world, x, y, z );
        BlockData vestito = world.getBlockAt( x, y, z ).getBlockData();
        // A scale of 1.01 shifted by -0.005 on each axis puts the display just outside the block
        // on every side.
        Vector3f scala = new Vector3f( 1.01f, 1.01f, 1.01f ), base = new Vector3f( -0.005f, -0.005f, -0.005f );
        switch ( kind ) {
            // Le aperture a pavimento: una lastra 2x2 appena sotto la superficie.
            case "pool", "drain", "hole", "crack" -> {
                // The slab is 2x2 and 0.1 thick, spanning y-0.12 to y-0.02, just under the floor
                // surface.
                box = new Location( world, x, y - 0.12, z );
                vestito = ( kind.equals( "pool" ) || kind.equals( "drain" )
                    ? Material.LIGHT_BLUE_STAINED_GLASS : Material.BLACK_CONCRETE ).createBlockData();
                scala = new Vector3f( 2.0f, 0.1f, 2.0f );
                base = new Vector3f();
            }
            case "shaft" -> {
                // The shaft's outline wraps the trapdoor block, one below the spot.
                box = new Location( world, x, y - 1, z );
                vestito = world.getBlockAt( x, y - 1, z ).getBlockData();
            }
            case "terminal" -> {
                // The terminal's outline wraps the lectern above the command block.
                box = new Location( world, x, y + 1, z );
                vestito = world.getBlockAt( x, y + 1, z ).getBlockData();
            }
            default -> { }
        }
        final BlockData segnato = vestito;
        final Transformation giusto = new Transformation( base, new AxisAngle4f(), scala, new AxisAngle4f() );
        final BlockDisplay display = world.spawn( box, BlockDisplay.class, glow -> {
            glow.setBlock( segnato );
            glow.setTransformation( giusto );
            glow.setGlowing( true );
            glow.setGlowColorOverride( Color.fromRGB( 0xFFE16E ) );
            // Hidden from everyone; glow() shows it only to the owner when near. Not persistent,
            // so it is never saved with the chunk.
            glow.setVisibleByDefault( false );
            glow.setPersistent( false );
        } );
        EntitySpawner.tagEntity( display, "goal" );
        goal.glows.add( display );
    }

    /** Il primo punto in piedi del chunk, dal centro verso i bordi, in cui l'obiettivo ci sta. */
    private static Location spot( final Chunk chunk, final int y, final String kind ) {
        final World world = chunk.getWorld();
        for ( int[] o : OFFSETS ) {
            final Location spot = FearPlaces.standing( world, ( chunk.getX() << 4 ) + o[0],
                y, ( chunk.getZ() << 4 ) + o[1] );
            if ( spot != null && fits( world, spot.getBlockX(), spot.getBlockY(), spot.getBlockZ(), kind ) )
                return spot;
        }
        return null;
    }

    /** Se l'obiettivo ci sta: le aperture vogliono un 2x2 libero, i pezzi da muro un muro accanto. */
    private static boolean fits( final World world, final int x, final int y, final int z, final String kind ) {
        return switch ( kind ) {
            // The spot itself is not checked here. The other three cells of the 2x2 (east, south,
            // south-east) need a solid floor and two blocks of air.
            case "pool", "drain", "hole", "crack" -> open( world, x + 1, y, z )
                && open( world, x, y, z + 1 ) && open( world, x + 1, y, z + 1 );
            // La scrivania, il terminale e la leva vanno appoggiati a un muro.
            case "desk", "terminal", "lever" -> facing( world, x, y, z ) != null;
            default -> true;
        };
    }

    /** Solido sotto, aria qui e sopra. */
    private static boolean open( final World world, final int x, final int y, final int z ) {
        return world.getBlockAt( x, y - 1, z ).getType().isSolid()
            && world.getBlockAt( x, y, z ).getType().isAir()
            && world.getBlockAt( x, y + 1, z ).getType().isAir();
    }

    /** Il primo lato con aria davanti e un blocco solido dietro, o null. */
    private static BlockFace facing( final World world, final int x, final int y, final int z ) {
        // The returned side points away from the wall: air on that side, solid on the opposite
        // one. Desk, lever and lectern face this way.
        for ( final BlockFace side : SIDES )
            if ( world.getBlockAt( x + side.getModX(), y, z + side.getModZ() ).getType().isAir()
                && world.getBlockAt( x - side.getModX(), y, z - side.getModZ() ).getType().isSolid() )
                return side;
        return null;
    }

    /** Costruisce il pezzo dell'obiettivo nel punto scelto. */
    private void build( final Goal goal, final Location spot, final String kind ) {
        final World world = spot.getWorld();
        final int x = spot.getBlockX(), y = spot.getBlockY(), z = spot.getBlockZ();
        // Il fondo del pozzo: dal config, o 10 blocchi sotto.
        final int bottom = goal.cfg.getInt( "bottom_y", y - 10 );
        final BlockData air = Material.AIR.createBlockData();
        switch ( kind ) {
            // Una colonna di bolle che trascina giu'.
            case "pool", "drain" -> {
                final BubbleColumn drain = (BubbleColumn) Material.BUBBLE_COLUMN.createBlockData();
                drain.setDrag( true );
                // Radius 2 gives a 2x2 interior; the wall ring from -1 to +2 makes 4x4 in all.
                this.shaft( goal, world, x, y - 1, z, 2, bottom, drain, null );
            }
            case "hole", "crack" -> this.shaft( goal, world, x, y - 1, z, 2, bottom, air, null );
            case "shaft" -> {
                final var trapdoor = (TrapDoor) Material.COPPER_TRAPDOOR.createBlockData();
                trapdoor.setHalf( Bisected.Half.TOP ); // la botola in cima al pozzo
                // Radius 1 gives a single column, topped by the trapdoor.
                this.shaft( goal, world, x, y - 1, z, 1, bottom, air, trapdoor );
            }
            case "desk" -> this.desk( goal, world, x, y, z );
            case "terminal" -> this.terminal( goal, world, x, y, z );
            case "bed" -> this.hut( goal, world, x, y, z );
            case "jukebox" -> set( goal, world.getBlockAt( x, y, z ), Material.JUKEBOX.createBlockData() );
            case "lever" -> this.lever( goal, world, x, y, z ); // la chiave sta sul muro!
            default -> this.core.getJavaPlugin().getLogger()
                .warning( "backrooms: unknown objective build '" + kind + "' in " + goal.levelId );
        }
    }

    /**
     * Scava un pozzo largo radius da top fino al fondo, riempito di inside e murato dove il
     * bordo non e' gia' solido; window, se c'e', chiude la cima.
     */
    private void shaft( final Goal goal, final World world, final int x, final int top, final int z, final int radius,
                        final int bottom, final BlockData inside, final BlockData window ) {
        final Material wallMaterial = Material.matchMaterial( goal.cfg.getString( "wall", "STONE" ) );
        final BlockData wall = ( wallMaterial == null || !wallMaterial.isBlock() ? Material.STONE : wallMaterial ).createBlockData();
        // Con acqua o bolle il pozzo ha un blocco di fondo in piu': magma sotto le bolle.
        final boolean wet = inside.getMaterial() == Material.WATER
            || inside.getMaterial() == Material.BUBBLE_COLUMN;
        // A dragging bubble column needs magma beneath it, so wet shafts go one row deeper
        // (deep-1) for it. Water gets the wall block there.
        final BlockData under = inside.getMaterial() == Material.BUBBLE_COLUMN
            ? Material.MAGMA_BLOCK.createBlockData() : wall;
        // Non si scava sotto il fondo del mondo.
        final int deep = Math.max( world.getMinHeight(), bottom );
        for ( int py = top; py >= deep - ( wet ? 1 : 0 ); py-- )
            for ( int ox = -1; ox <= radius; ox++ )
                for ( int oz = -1; oz <= radius; oz++ ) {
                    final Block here = world.getBlockAt( x + ox, py, z + oz );
                    final boolean inner = ox >= 0 && ox < radius && oz >= 0 && oz < radius;
                    // Below deep only the inner cells are set. On the ring, existing solid blocks
                    // are kept and only non-solid ones become wall.
                    if ( py < deep ) { if ( inner )              set( goal, here, under ); }
                    else if ( inner )                             set( goal, here, window != null && py == top ? window : inside );
                    else if ( !here.getType().isSolid() )         set( goal, here, wall );
                }
    }

    /** La scrivania: uno scaffale cesellato rivolto via dal muro, con qualche libro dentro. */
    private void desk( final Goal goal, final World world, final int x, final int y, final int z ) {
        final Directional shelf = (Directional) Material.CHISELED_BOOKSHELF.createBlockData();
        final BlockFace side = facing( world, x, y, z );
        shelf.setFacing( side == null ? BlockFace.NORTH : side );
        final Block block = world.getBlockAt( x, y, z );
        set( goal, block, shelf );
        if ( block.getState() instanceof ChiseledBookshelf chiselled ) {
            final Random random = new Random();
            // Clamped to 1..6, the six slots of a chiseled bookshelf.
            final int libri = Math.max( 1, Math.min( 6, goal.cfg.getInt( "books_per_desk", 4 ) ) );
            for ( int slot = 0; slot < libri; slot++ )
                chiselled.getInventory().setItem( slot, this.deskBook.apply( random ) );
        }
    }

    /** Una leva spenta, attaccata al muro. */
    private void lever( final Goal goal, final World world, final int x, final int y, final int z ) {
        final Switch lever = (Switch) Material.LEVER.createBlockData();
        final BlockFace side = facing( world, x, y, z );
        lever.setAttachedFace( FaceAttachable.AttachedFace.WALL );
        lever.setFacing( side == null ? BlockFace.NORTH : side );
        lever.setPowered( false );
        set( goal, world.getBlockAt( x, y, z ), lever );
    }

    /** Un blocco piu' in alto, se li' c'e' aria con un muro accanto; altrimenti il punto dato. */
    private static Location leverSpot( final Location spot ) {
        final World world = spot.getWorld();
        // The lever moves one block up when that block is air and has a wall beside it.
        final int x = spot.getBlockX(), y = spot.getBlockY() + 1, z = spot.getBlockZ();
        return world.getBlockAt( x, y, z ).getType().isAir()
            && facing( world, x, y, z ) != null
            ? new Location( world, x, y, z ) : spot;
    }

    /**
     * Il terminale: un blocco comandi con sopra un leggio; il libro sul leggio lancia
     * /bckr execute su questo punto.
     */
    private void terminal( final Goal goal, final World world, final int x, final int y, final int z ) {
        set( goal, world.getBlockAt( x, y, z ), Material.COMMAND_BLOCK.createBlockData() );
        final var stand = (Directional) Material.LECTERN.createBlockData();
        final BlockFace side = facing( world, x, y, z );
        stand.setFacing( side == null ? BlockFace.NORTH : side );
        final Block block = world.getBlockAt( x, y + 1, z );
        set( goal, block, stand );
        if ( block.getState() instanceof Lectern lectern ) {
            final ItemStack book = new ItemStack( Material.WRITTEN_BOOK );
            final BookMeta meta = (BookMeta) book.getItemMeta();
            meta.setTitle( "\u00a7kTERMINAL" );
            meta.setAuthor( "SYSTEM" );
            meta.addPages( Component.text( Lang.t( "levels.level_3.execute" ) )
                .clickEvent( ClickEvent.runCommand( "/bckr execute " + x + " " + ( y + 1 ) + " " + z ) ) );
            book.setItemMeta( meta );
            lectern.getInventory().setItem( 0, book );
        }
    }

    /**
     * La casetta: 5x5 di assi, muri alti 3 con tronchi agli angoli, l'entrata sul lato
     * nord, tetto piatto e un letto dentro.
     */
    private void hut( final Goal goal, final World world, final int x, final int y, final int z ) {
        final BlockData planks = Material.OAK_PLANKS.createBlockData();
        final BlockData log = Material.OAK_LOG.createBlockData();
        final BlockData air = Material.AIR.createBlockData();
        // The hut is 5x5 over dx, dz -2..2: floor at y-1, walls from y to y+2, roof at y+3.
        // Interior cells are set to air.
        for ( int dx = -2; dx <= 2; dx++ )
            for ( int dz = -2; dz <= 2; dz++ ) {
                final boolean wall = Math.abs( dx ) == 2 || Math.abs( dz ) == 2;
                final boolean corner = Math.abs( dx ) == 2 && Math.abs( dz ) == 2;
                set( goal, world.getBlockAt( x + dx, y - 1, z + dz ), planks ); // pavimento
                for ( int h = 0; h < 3; h++ ) {
                    // The doorway is two blocks high in the middle of the north wall (dz -2,
                    // negative z).
                    final boolean door = dz == -2 && dx == 0 && h < 2; // la porta, a nord
                    set( goal, world.getBlockAt( x + dx, y + h, z + dz ),
                        wall && !door ? corner ? log : planks : air );
                }
                set( goal, world.getBlockAt( x + dx, y + 3, z + dz ), planks ); // tetto
            }
        // Il letto al centro, con la testa verso sud.
        final Bed foot = (Bed) Material.RED_BED.createBlockData();
        foot.setPart( Bed.Part.FOOT );
        foot.setFacing( BlockFace.SOUTH );
        final Bed head = (Bed) Material.RED_BED.createBlockData();
        head.setPart( Bed.Part.HEAD );
        head.setFacing( BlockFace.SOUTH );
        set( goal, world.getBlockAt( x, y, z ), foot );
        set( goal, world.getBlockAt( x, y, z + 1 ), head );
    }

    private static void set( final Goal goal, final Block block, final BlockData data ) {
        block.getState( false );
        // Il blocco va nel registro, custodito per un'ora, e nell'elenco dell'obiettivo.
        BlockLedger.keep( block, KEEP_MS );
        goal.blocks.add( block );
        // The false flag skips the physics update, so bubbles, bed halves and the trapdoor stay as
        // set.
        block.setBlockData( data, false );
    }

    /** L'obiettivo piazzato piu' vicino; per i libri solo gli scaffali caricati e non vuoti. */
    private static Location target( final Player player, final Goal goal ) {
        Location best = null;
        double closest = Double.MAX_VALUE;
        for ( final Location meta : goal.metas ) {
            // For books only loaded, non-empty shelves count; unloaded chunks are skipped, not
            // loaded.
            if ( goal.kind == Kind.BOOKS && ( !meta.isChunkLoaded()
                || !( meta.getBlock().getState( false ) instanceof ChiseledBookshelf shelf )
                || shelf.getInventory().isEmpty() ) )
                continue;
            final double distance = flat( player.getLocation(), meta );
            if ( distance < closest ) {
                closest = distance;
                best = meta;
            }
        }
        return best;
    }

    /** Il riempimento della barra, da 0 a 1 (non ancora limitato). */
    private float progress( final Player player, final Goal goal ) {
        return switch ( goal.kind ) {
            case BOOKS -> (float) goal.books / Math.max( 1, goal.need );
            case REACH -> {
                if ( goal.keysLeft > 0 )
                    yield (float) ( goal.keysNeed - goal.keysLeft ) / Math.max( 1, goal.keysNeed );
                final Location target = target( player, goal );
                // Example: startDist 100 and 40 blocks left give 0.6. Being farther than the start
                // gives a negative value, which showBar clamps. With no exit placed yet the value
                // is 0.
                yield target != null && goal.startDist > 0
                    ? (float) ( 1.0 - flat( player.getLocation(), target ) / goal.startDist ) : 0f;
            }
            // Example: walk 600 and 150 blocks from spawn give 0.25.
            case WALK -> (float) ( flat( player.getLocation(), player.getWorld().getSpawnLocation() ) / goal.walk );
            case TEXT -> 0f;
        };
    }

    /** Mostra o aggiorna la barra; il testo si rifa' solo quando cambia quello che mostra. */
    private void showBar( final Player player, final Goal goal, final float value ) {
        if ( !this.bar || goal.kind == Kind.TEXT )
            return;
        final boolean keys = goal.keysLeft > 0;
        final String key = keys ? "objective.keys.bar" : "levels." + goal.levelId + ".bar";
        if ( !Lang.ha( key ) )
            return;
        final int n = keys ? goal.keysNeed - goal.keysLeft
            : goal.kind == Kind.BOOKS ? goal.books
            : goal.kind == Kind.WALK
            ? (int) Math.min( goal.walk, flat( player.getLocation(), player.getWorld().getSpawnLocation() ) ) : 0;
        final float filled = Math.max( 0f, Math.min( 1f, value ) );
        // state combines the number, the suffix hash and a key-phase term, so the name is rebuilt
        // only when something shown changes. Entering or leaving the key phase shifts it by
        // 1000+keysLeft.
        final int state = n * 31 + goal.barSuffix.hashCode() + ( keys ? 1000 + goal.keysLeft : 0 );
        final Supplier<Component> name = () -> Lang.c( player, key, "n", n, "max",
                keys ? goal.keysNeed : goal.kind == Kind.WALK ? goal.walk : goal.need )
            .append( Component.text( goal.barSuffix, NamedTextColor.YELLOW ) );
        if ( goal.bar == null ) {
            goal.bar = BossBar.bossBar( name.get(), filled, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS );
            goal.shown = state;
        } else {
            goal.bar.progress( filled );
            if ( state != goal.shown ) {
                goal.bar.name( name.get() );
                goal.shown = state;
            }
        }
        player.showBossBar( goal.bar );
    }

    /** Il richiamo dell'obiettivo, suonato solo per il giocatore. */
    private void sound( final Player player, final Goal goal, final Location at, final float volume ) {
        final String sound = goal.keysLeft > 0 ? this.keySound : goal.cfg.getString( "sound" );
        if ( sound == null || sound.isEmpty() )
            return;
        // The previous play of the same sound stops first, so repeats don't overlap.
        player.stopSound( sound, SoundCategory.AMBIENT );
        player.playSound( at, sound, SoundCategory.AMBIENT, volume,
            goal.keysLeft > 0 ? this.keyPitch : (float) goal.cfg.getDouble( "pitch", 1.0 ) );
    }

    /** Il suggerimento: un titolo con la direzione e il richiamo suonato da quella parte. */
    private void hint( final Player player, final Goal goal ) {
        Vector via = null;
        if ( goal.kind == Kind.WALK ) {
            final Location spawn = player.getWorld().getSpawnLocation();
            via = new Vector( player.getX() - spawn.getX(), 0, player.getZ() - spawn.getZ() );
            // Same 8-block rule as aim: near spawn the look direction is used.
            if ( via.lengthSquared() < 64 )
                via = player.getLocation().getDirection().setY( 0 );
        } else {
            final Location target = target( player, goal );
            if ( target != null )
                via = new Vector( target.getX() - player.getX(), 0, target.getZ() - player.getZ() );
        }
        final String key = goal.keysLeft > 0 ? "objective.keys.hint" : "levels." + goal.levelId + ".hint";
        if ( Lang.ha( key ) ) {
            final List<?> directions = Lang.lista( "objective.directions" );
            final String dir = via != null && directions.size() == 8
                ? (String) directions.get( dirIndex( via.getX(), via.getZ() ) ) : "";
            player.showTitle( Title.title( Component.empty(), Lang.c( player, key, "dir", dir ),
                Title.Times.times( Duration.ofMillis( 300 ), Duration.ofSeconds( 4 ), Duration.ofSeconds( 1 ) ) ) );
        }
        // The sound plays 4 blocks from the eyes in that direction, so it is heard from that side.
        // A near-zero direction plays nothing.
        if ( via != null && via.lengthSquared() > 0.01 )
            this.sound( player, goal, player.getEyeLocation().add( via.normalize().multiply( 4 ) ), 1f );
        this.core.getJavaPlugin().getLogger().info( "backrooms: hint to " + player.getName() + " (" + goal.levelId + ")" );
    }

    /** L'indice, tra gli 8 punti cardinali, della direzione (x, z) nel mondo. */
    static int dirIndex( final double x, final double z ) {
        // North (0, -1) gives atan2(0, 1) = 0°, index 0. East (1, 0) gives 90°, index 2. South
        // gives 4 and west gives 6. The "objective.directions" list must follow this clockwise
        // order from north, and hint uses it only when it has exactly 8 entries.
        return Math.floorMod( (int) Math.round( Math.toDegrees( Math.atan2( x, -z ) ) / 45 ), 8 );
    }

    /** Conta i libri scritti nuovi nello zaino e li marca come contati. */
    private void count( final PlayerInventory inventory, final Goal goal ) {
        final ItemStack[] contents = inventory.getContents();
        for ( int i = 0; i < contents.length; i++ ) {
            final ItemStack stack = contents[i];
            if ( stack != null && stack.getType() == Material.WRITTEN_BOOK && !this.isCounted( stack ) ) {
                // Counts by stack amount. Each counted stack is marked and written back into its
                // slot, so the next call skips it.
                goal.books += stack.getAmount();
                goal.lastProgress = System.currentTimeMillis();
                stack.editMeta( meta -> meta.getPersistentDataContainer().set( this.counted, PersistentDataType.BYTE, (byte) 1 ) );
                inventory.setItem( i, stack );
            }
        }
    }

    /** Marca come contati i libri scritti nello zaino, senza contarli. */
    private void markAll( final PlayerInventory inventory ) {
        final ItemStack[] contents = inventory.getContents();
        for ( int i = 0; i < contents.length; i++ ) {
            final ItemStack stack = contents[i];
            // Same mark as count, without adding to books.
            if ( stack != null && stack.getType() == Material.WRITTEN_BOOK && !this.isCounted( stack ) ) {
                stack.editMeta( meta -> meta.getPersistentDataContainer().set( this.counted, PersistentDataType.BYTE, (byte) 1 ) );
                inventory.setItem( i, stack );
            }
        }
    }

    private boolean isCounted( final ItemStack stack ) {
        return stack.getPersistentDataContainer().has( this.counted, PersistentDataType.BYTE );
    }

    private static double flat( final Location from, final Location to ) {
        final double x = from.getX() - to.getX();
        final double z = from.getZ() - to.getZ();
        return Math.sqrt( x * x + z * z );
    }

    private static Kind kind( final String value ) {
        try {
            // An unknown type becomes TEXT: no bar and progress 0.
            return Kind.valueOf( value.toUpperCase( Locale.ROOT ) );
        } catch ( IllegalArgumentException bad ) {
            return Kind.TEXT;
        }
    }

    private static int parse( final String value, final int fallback ) {
        try {
            // A parsed value is at least 1; null or a non-number gives the fallback.
            return value == null ? fallback : Math.max( 1, Integer.parseInt( value ) );
        } catch ( NumberFormatException bad ) {
            return fallback;
        }
    }

    /** Gli offset di blocco 3..12 del chunk, dal centro verso i bordi. */
    private static int[][] offsets() {
        final List<int[]> near = new ArrayList<>();
        for ( int x = 3; x <= 12; x++ )
            for ( int z = 3; z <= 12; z++ )
                near.add( new int[]{ x, z } );
        // 100 offsets from 3..12, sorted by distance from the chunk centre (7.5, 7.5). The 3-block
        // margin from each edge leaves room for builds that reach up to 2 blocks out (hut ±2,
        // shaft walls -1..+2).
        near.sort( Comparator.comparingDouble( o -> Math.hypot( o[0] - 7.5, o[1] - 7.5 ) ) );
        return near.toArray( new int[0][] );
    }

    static int[][] offsetsForCheck() {
        return Arrays.copyOf( OFFSETS, OFFSETS.length );
    }

    /** Un'ora, in millisecondi. */
    private static final long KEEP_MS = 3_600_000L;

    /** Lo stato dell'obiettivo di un giocatore. */
    static final class Goal {

        final String levelId;
        final UUID worldId;
        final Kind kind;
        final ConfigurationSection cfg;

        /** Dove il giocatore ha iniziato l'obiettivo. */
        final Location origin;

        /** Le posizioni dei pezzi piazzati. */
        final java.util.List<org.bukkit.Location> metas  = new java.util.ArrayList<>();

        /** I blocchi piazzati per l'obiettivo. */
        final List<Block> blocks = new ArrayList<>();

        /**
         * Keys of the chunks this goal holds a plugin ticket for.
         */
        final Set<Long> chunks = new HashSet<>();

        int need;
        int books;
        int walk;
        int bestWalk;
        int seconds;
        /** Lo stato della barra mostrato l'ultima volta; -1 se mai. */
        int shown = -1;
        /** Il tick dell'ultima morte, -1 se nessuna. */
        int diedTick = -1;
        double startDist;
        /**
         * Double.MAX_VALUE means no distance recorded yet.
         */
        double best = Double.MAX_VALUE;
        long lastProgress = System.currentTimeMillis();
        BossBar bar;

        /** I contorni luminosi, uno per pezzo piazzato. */
        final java.util.List<BlockDisplay> glows = new java.util.ArrayList<>();

        /** Lo scaffale pieno piu' vicino, per la bussola. */
        Location shelf;

        /** La freccia e la distanza in coda alla barra. */
        String barSuffix = "";

        /** Le leve ancora da tirare. */
        int keysLeft;

        /** Le leve da tirare in tutto. */
        int keysNeed;
        /** Le leve da piazzare. */
        int keysCount;
        /** Quante leve sono state piazzate o sono fallite finora. */
        int keysPlaced;
        /**
         * Once keysPlaced + keysFailed reaches keysCount, leverDone checks how many levers stand.
         */
        int keysFailed;

        Goal( final String levelId, final UUID worldId, final Kind kind,
              final ConfigurationSection cfg, final Location origin ) {
            this.levelId = levelId;
            this.worldId = worldId;
            this.kind = kind;
            this.cfg = cfg;
            this.origin = origin;
        }
    }
}
