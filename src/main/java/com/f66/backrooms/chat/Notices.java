package com.f66.backrooms.chat;

import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.LevelRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gestione dei messaggi di gioco: quando un giocatore è dentro al gioco (mondo Backrooms, non un
 * mondo raid) i messaggi passano da qui invece di andare dritti in chat.
 *
 * Come decide, per ogni messaggio in arrivo:
 * <ul>
 *   <li>fuori dal gioco → FAI vedere (e non si tocca nulla);</li>
 *   <li>dentro, ma da poco (dentro da meno di {@code delay_seconds}) → METTI IN CODA: i messaggi
 *   escono tutti insieme allo scadere dell'attesa;</li>
 *   <li>dentro e da un po' → se l'ultima pulizia è più vecchia di {@code coalesce_ticks} si
 *   ripulisce la schermata (righe vuote) e poi si scrive, altrimenti si scrive e basta.</li>
 * </ul>
 * Anche prima di un comando, dopo l'attesa, si ripulisce la schermata. Se il giocatore esce dal
 * gioco prima, i messaggi in coda gli arrivano normali.
 */
public final class Notices implements Listener {

    /** FAI vedere il messaggio. */
    public static final int SEND = 0;
    /** METTI IN CODA, esce più avanti. */
    public static final int QUEUE = 1;
    /** RIPULISCI prima di scrivere (una schermata col messaggio). */
    public static final int CLEAR_AND_SEND = 2;
    /** SCRIVI SUBITO senza toccare la schermata. */
    public static final int SEND_CLEAN = 3;

    private final JavaPlugin plugin;
    private final LevelRegistry levels;

    private final Map<UUID, Integer> since = new HashMap<>(); // tick in cui è entrato nel gioco
    private final Map<UUID, Integer> clearedAt = new HashMap<>(); // tick dell'ultima pulizia
    private final Map<UUID, List<Component>> queue = new HashMap<>(); // messaggi in attesa
    private BukkitTask task;

    private boolean enabled = true;
    private int delayTicks = 600;
    private int lines = 100;
    private int coalesceTicks = 60;

    /** Istanza attiva, usata da {@link #say} per instradare i messaggi di gioco. */
    public static Notices current;

    public Notices(JavaPlugin plugin, LevelRegistry levels) {
        this.plugin = plugin;
        this.levels = levels;
        // The most recently built instance is the one say routes through.
        Notices.current = this;
    }

    /** Scrive un messaggio di gioco al giocatore passando dall'istanza attiva, o direttamente se
     *  non ce n'è una. */
    public static void say(Player who, Component message) {
        if (current != null) current.notice(who, message);
        else who.sendMessage(message);
    }
    /** Come {@link #say(Player, Component)}, ma il messaggio e' una stringa a colori (&amp; / &amp;#). */
    public static void say(Player who, String colored) {
        say(who, Lang.colori(colored));
    }

    public void loadConfig(ConfigurationSection notices) {
        // A missing section keeps the field defaults.
        if (notices == null) return;
        this.enabled = notices.getBoolean("enabled", true);
        // Seconds become ticks at 20 per second, so the default 30 gives 600; negatives count as
        // 0, which means nothing is ever queued.
        this.delayTicks = Math.max(0, notices.getInt("delay_seconds", 30)) * 20;
        // clear_lines is kept between 1 and 300.
        this.lines = Math.max(1, Math.min(300, notices.getInt("clear_lines", 100)));
        this.coalesceTicks = Math.max(0, notices.getInt("coalesce_ticks", 60));
    }

    public void start() {
        // Runs every 20 ticks, first after 15, so queued messages go out up to about a second
        // after the wait ends.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::flush, 15L, 20L);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
        // niente perdite: chi ha messaggi in attesa li riceve normali
        for (UUID id : new ArrayList<>(queue.keySet())) {
            Player p = Bukkit.getPlayer(id);
            List<Component> msgs = queue.remove(id);
            if (p != null && msgs != null) msgs.forEach(p::sendMessage);
        }
    }

    /** La decisione nuda, logica pura: fuori→SEND; dentro ma da poco→QUEUE; dentro e ultima
     *  pulizia più vecchia di {@code coalesceTicks}→CLEAR_AND_SEND; altrimenti→SEND_CLEAN. */
    public static int decide(boolean inside, int now, int insideSince, int lastClear,
                             int delayTicks, int coalesceTicks) {
        if (!inside) return SEND;
        if (now - insideSince < delayTicks) return QUEUE;
        // The comparison is strict: with lastClear 100 and coalesceTicks 60, tick 160 gives
        // SEND_CLEAN and tick 161 gives CLEAR_AND_SEND.
        return (now - lastClear > coalesceTicks) ? CLEAR_AND_SEND : SEND_CLEAN;
    }

    /** Dentro al gioco: nel mondo Backrooms (esclusi i mondi raid) e in gioco. */
    private boolean inside(Player p) {
        return enabled
                && levels.isBackroomsWorld(p.getWorld())
                && !p.getWorld().getName().startsWith("bkrms_raid_")
                && LevelRegistry.inGioco(p);
    }

    private int since(Player p, int now) {
        // If no join or world change recorded an entry tick, the wait starts at the first message
        // seen inside.
        return since.computeIfAbsent(p.getUniqueId(), id -> now);
    }

    /**
     * Scrive un messaggio di GIOCO al giocatore secondo il regime: metti in coda, ripulisci e
     * scrivi, o scrivi senza toccare nulla. Più componenti: si ripulisce al massimo una volta.
     */
    public void notice(Player who, Component... messages) {
        if (who == null) return;
        int now = Bukkit.getCurrentTick();
        boolean in = inside(who);
        // When outside, decide returns SEND before it reads insideSince, so any value works here.
        int ins = in ? since(who, now) : now; // fuori non si usa
        switch (decide(in, now, ins,
                clearedAt.getOrDefault(who.getUniqueId(), -1_000_000), delayTicks, coalesceTicks)) {
            case QUEUE -> {
                // An empty call adds no entry, so the early return in flush still skips ticks when
                // nobody has messages waiting.
                if (messages.length > 0) queue.computeIfAbsent(who.getUniqueId(), id -> new ArrayList<>()).addAll(List.of(messages));
            }
            case CLEAR_AND_SEND -> {
                clear(who, now);
                for (Component c : messages) who.sendMessage(c);
            }
            default -> { // SEND o SEND_CLEAN: si scrive e basta, la schermata non si tocca
                for (Component c : messages) who.sendMessage(c);
            }
        }
    }

    /** Secondi di attesa che restano prima che escano i messaggi in coda (0 se non ce n'è). */
    public int waitingSeconds(Player who) {
        Integer ins = since.get(who.getUniqueId());
        if (ins == null) return 0;
        // Integer division rounds down. With ins 1000, delay 600 and now 1300, that is 300 ticks,
        // or 15 seconds. Once the wait is over, the result is 0.
        return Math.max(0, (ins + delayTicks - Bukkit.getCurrentTick()) / 20);
    }

    private void clear(Player who, int now) {
        for (int i = 0; i < lines; i++) who.sendMessage(Component.empty());
        clearedAt.put(who.getUniqueId(), now);
    }

    /** Scarica la coda di chi è pronto (resta in gioco oltre l'attesa) o è già fuori. */
    private void flush() {
        if (queue.isEmpty()) return;
        int now = Bukkit.getCurrentTick();
        // An explicit iterator lets entries be removed safely during the loop.
        Iterator<Map.Entry<UUID, List<Component>>> iter = queue.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, List<Component>> e = iter.next();
            Player p = Bukkit.getPlayer(e.getKey());
            // Messages for a player who is no longer online are dropped.
            if (p == null) {
                iter.remove();
                continue;
            }
            Integer ins = since.get(e.getKey());
            boolean in = inside(p);
            // Without an entry tick the player is not waiting, and the queue is released.
            boolean stillWaiting = in && ins != null && now - ins < delayTicks;
            if (stillWaiting) continue;
            iter.remove();
            // One clear for the whole batch, not one per message.
            if (in) clear(p, now); // in gioco: schermata nuova con i messaggi in arrivo
            e.getValue().forEach(p::sendMessage);
        }
    }

    // ---- cicli di vita --------------------------------------------------------------

    /** Prima di un COMANDO di un giocatore in gioco, passata l'attesa, si ripulisce la schermata
     *  (se l'ultima pulizia è più vecchia di {@code coalesce_ticks}). */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (!inside(p)) return;
        int now = Bukkit.getCurrentTick();
        // durante l'attesa la schermata non si tocca
        if (now - since(p, now) < delayTicks) return; // il flush scarica la coda da solo
        if (now - clearedAt.getOrDefault(p.getUniqueId(), -1_000_000) > coalesceTicks) clear(p, now);
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        boolean was = levels.isBackroomsWorld(e.getFrom());
        boolean is = levels.isBackroomsWorld(p.getWorld());
        // The wait restarts only when coming from a non-Backrooms world. Moves between Backrooms
        // worlds keep it.
        if (is && !was) since.put(p.getUniqueId(), Bukkit.getCurrentTick());
        else if (was && !is) forget(p);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // riconnettendosi dentro un mondo Backrooms l'attesa riparte da ora
        if (levels.isBackroomsWorld(e.getPlayer().getWorld()))
            since.put(e.getPlayer().getUniqueId(), Bukkit.getCurrentTick());
    }

    /** Da fuori/uscita: nessuna attesa, e chi aveva messaggi in coda li riceve normali. */
    public void forget(Player p) {
        since.remove(p.getUniqueId());
        clearedAt.remove(p.getUniqueId());
        List<Component> msgs = queue.remove(p.getUniqueId());
        if (msgs != null) msgs.forEach(p::sendMessage);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        since.remove(id);
        clearedAt.remove(id);
        // Unlike forget, queued messages are discarded here, not sent.
        queue.remove(id);
    }
}
