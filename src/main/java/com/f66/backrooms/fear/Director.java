package com.f66.backrooms.fear;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;

import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/** Il regista della paura: una sessione per giocatore, iniziata a ogni arrivo in un
    livello, che passa da CALM a NORMAL a TENSE e pesca dal mazzo le carte adatte al
    livello e alla fase, a intervalli che si accorciano con la tensione.

    - Nulla mentre il giocatore e' in pausa, trattenuto (hold), zittito da un cacciatore
      o in fase calma (salvo events.calm_allowed).
    - Chi sta entro group_radius da chi pesca condivide la pescata: il suo orologio
      riparte con quello del compagno.
    - Ogni carta e' annunciata a Gaze prima di girare; il biglietto non preso si chiude. */
public final class Director {

    /** Righe tenute nel diario di ogni giocatore. */
    private static final int DIARY = 40;
    /** Carte provate in una pescata se le prime non trovano posto. */
    private static final int TRIES = 3;

    private static final class Session {
        int began = -1;       // tick dell'arrivo; -1 = nessun livello iniziato
        int calmUntil;        // fine della fase calma
        Phase forced;         // fase imposta dalla Console; null = automatica
        boolean paused;
        int heldUntil;
        int silentUntil;
        int nextDraw = -1;    // -1 = da programmare appena si puo'
        int nextWatched = -1;
        final Deque<String> diary = new ArrayDeque<>();
    }

    private final BackroomsPlugin core;
    private final Scares scares;
    private final Figure figure;
    private final List<Card> deck = new ArrayList<>();
    private final Map<UUID, Session> sessions = new HashMap<>();
    private BukkitTask task;

    // configurabile
    private int[] calmSeconds = {60, 90};
    private int tenseAfter = 240;
    private int[] waitLong = {90, 120};
    private int[] waitMedium = {60, 90};
    private int[] waitShort = {40, 60};
    private int[] watchedEvery = {45, 90};
    private double groupRadius = 16;
    private Map<String, Double> levelWait = Map.of();
    private Map<String, Double> levelMaxGap = Map.of();
    private Map<String, Double> rarity = Map.of();
    private double intervalMultiplier = 1.0;
    private boolean calmAllowed = false;

    public Director(BackroomsPlugin core, Scares scares, Apparitions apparitions, Stretch stretch,
                    SignTurn signTurn, RaidScares raidScares) {
        this.core = core;
        this.scares = scares;
        this.figure = new Figure(core);
        Card.Family ap = Card.Family.APPARITION;
        Card.Family sc = Card.Family.SCARE;
        Card.Family pr = Card.Family.PRESENCE;
        Set<String> all = Set.of();
        add("crosser", ap, 1, 8, all, Phase.NORMAL, apparitions::crosser);
        add("peeker", ap, 1, 6, all, Phase.NORMAL, apparitions::peeker);
        add("bat", ap, 0, 8, all, Phase.CALM, apparitions::bat);
        add("runner", ap, 2, 5, all, Phase.NORMAL, apparitions::runner);
        add("minecart", ap, 1, 3, all, Phase.NORMAL, apparitions::minecart);
        add("smiler", pr, 3, 3, core.getSmiler().levels(), Phase.TENSE, core.getSmiler()::card);
        add("ombra", pr, 3, 2, core.getOmbra().levels(), Phase.TENSE, p -> core.getMind().ombraCard(p));
        add("stretch", ap, 1, 5, all, Phase.NORMAL, stretch::card);
        add("sign-turn", ap, 1, 5, all, Phase.NORMAL, signTurn::run);
        add("door", sc, 1, 10, all, Phase.NORMAL, scares::door);
        add("footsteps-behind", sc, 1, 10, all, Phase.NORMAL, scares::footstepsBehind);
        add("knock", sc, 0, 12, all, Phase.CALM, scares::knock);
        add("lights-trail", sc, 2, 6, all, Phase.NORMAL,
                p -> scares.lightsTrail(p, core.getLevelRegistry().getByWorld(p.getWorld())));
        add("breath", sc, 1, 8, all, Phase.NORMAL, scares::breath);
        add("name", sc, 1, 4, all, Phase.NORMAL, scares::name);
        add("presence", sc, 2, 5, all, Phase.TENSE, scares::presence);
        // le scene che cambiano il mondo stanno nei livelli del raid
        Set<String> raid = new HashSet<>();
        for (BackroomsLevel l : core.getLevelRegistry().getAll()) {
            if (LevelRegistry.isRaidLevel(l.getId())) raid.add(l.getId());
        }
        if (!raid.isEmpty()) {
            Set<String> raids = Set.copyOf(raid);
            add("ceiling", sc, 2, 4, raids, Phase.NORMAL, raidScares::ceiling);
            add("floor", sc, 3, 3, raids, Phase.TENSE, raidScares::floor);
            add("wall-door", sc, 2, 4, raids, Phase.NORMAL, raidScares::wallDoor);
            add("fire", sc, 1, 4, raids, Phase.NORMAL, raidScares::fire);
            add("door-vanish", sc, 1, 4, raids, Phase.NORMAL, raidScares::doorVanish);
            add("cobwebs", sc, 1, 5, raids, Phase.NORMAL, raidScares::cobwebs);
        }
    }

    private void add(String id, Card.Family family, int intensity, double weight, Set<String> levels,
                     Phase min, Predicate<Player> run) {
        deck.add(new Card(id, family, intensity, weight, levels, min, run));
    }

    public void loadConfig(ConfigurationSection director, ConfigurationSection events,
                           ConfigurationSection figureConfig) {
        figure.loadConfig(figureConfig);
        if (director != null) {
            int min = Math.max(0, director.getInt("calm_seconds_min", 60));
            calmSeconds = new int[]{min, Math.max(min, director.getInt("calm_seconds_max", 90))};
            tenseAfter = Math.max(0, director.getInt("tense_after_seconds", 240));
            waitLong = range(director, "wait_long", waitLong);
            waitMedium = range(director, "wait_medium", waitMedium);
            waitShort = range(director, "wait_short", waitShort);
            watchedEvery = range(director, "watched_every_seconds", watchedEvery);
            groupRadius = Math.max(0, director.getDouble("group_radius", 16));
            levelWait = numbers(director, "level_wait_multiplier");
            levelMaxGap = numbers(director, "level_max_gap");
            rarity = numbers(director, "rarity");
        }
        if (events != null) {
            intervalMultiplier = Math.max(0.05, events.getDouble("interval_multiplier", 1.0));
            calmAllowed = events.getBoolean("calm_allowed", false);
        }
    }

    private static int[] range(ConfigurationSection c, String key, int[] fallback) {
        List<Integer> l = c.getIntegerList(key);
        return l.size() == 2
                ? new int[]{Math.max(1, Math.min(l.get(0), l.get(1))), Math.max(1, Math.max(l.get(0), l.get(1)))}
                : fallback;
    }

    private static Map<String, Double> numbers(ConfigurationSection c, String key) {
        Map<String, Double> m = new HashMap<>();
        ConfigurationSection s = c.getConfigurationSection(key);
        if (s != null) {
            for (String k : s.getKeys(false)) m.put(k, Math.max(0, s.getDouble(k, 1.0)));
        }
        return m;
    }

    private static int between(int[] r) {
        return r[0] + ThreadLocalRandom.current().nextInt(r[1] - r[0] + 1);
    }

    public void start() {
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), this::tick, 20, 20);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
        figure.stop();
        sessions.clear();
    }

    public void forget(UUID id) {
        sessions.remove(id);
        figure.forget(id);
    }

    /** L'arrivo in un livello: la fase riparte calma, la prossima carta si riprogramma.
        Pausa, fase imposta e silenzi restano. */
    public void begin(Player p, BackroomsLevel level) {
        Session s = state(p);
        int now = Bukkit.getCurrentTick();
        s.began = now;
        s.calmUntil = now + between(calmSeconds) * 20;
        s.nextDraw = -1;
        s.nextWatched = -1;
        note(p, "enters " + level.getId());
    }

    /** Il mazzo intero, nell'ordine della Console. */
    public List<Card> cards() {
        return deck;
    }

    /** La figura nel buio, una sola per tutti. */
    public Figure figure() {
        return figure;
    }

    /** Impone una fase; null torna a quella automatica. */
    public void force(Player p, Phase phase) {
        Session s = state(p);
        s.forced = phase;
        note(p, "phase " + (phase == null ? "auto" : phase.name().toLowerCase(Locale.ROOT)));
        if (phase != null && s.nextDraw >= 0) {
            s.nextDraw = Math.min(s.nextDraw, Bukkit.getCurrentTick() + waitTicks(phase, levelOf(p)));
        }
    }

    public Phase phase(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s == null ? Phase.NORMAL : phase(s, Bukkit.getCurrentTick());
    }

    private Phase phase(Session s, int now) {
        if (s.forced != null) return s.forced;
        if (s.began < 0) return Phase.NORMAL;
        if (now < s.calmUntil) return Phase.CALM;
        return now - s.began >= tenseAfter * 20 ? Phase.TENSE : Phase.NORMAL;
    }

    public boolean calm(Player p) {
        return phase(p) == Phase.CALM;
    }

    public void pause(Player p, boolean paused) {
        Session s = state(p);
        if (s.paused == paused) return;
        s.paused = paused;
        note(p, paused ? "paused" : "resumed");
    }

    public boolean paused(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s != null && s.paused;
    }

    /** Trattiene le carte per un certo numero di tick (0 toglie il trattenimento). */
    public void hold(Player p, int ticks) {
        state(p).heldUntil = Bukkit.getCurrentTick() + Math.max(0, ticks);
    }

    public boolean held(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s != null && Bukkit.getCurrentTick() < s.heldUntil;
    }

    /** Zittisce le carte mentre un cacciatore ha il giocatore; un silenzio piu' lungo
        gia' in corso resta. */
    public void silence(Player p, int seconds) {
        Session s = state(p);
        s.silentUntil = Math.max(s.silentUntil, Bukkit.getCurrentTick() + Math.max(0, seconds) * 20);
    }

    public boolean silenced(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s != null && Bukkit.getCurrentTick() < s.silentUntil;
    }

    /** La caccia e' finita: il silenzio cade subito. */
    public void release(Player p) {
        Session s = sessions.get(p.getUniqueId());
        if (s != null) s.silentUntil = 0;
    }

    /** Una riga nel diario del giocatore, con l'ora. */
    public void note(Player p, String text) {
        Deque<String> d = state(p).diary;
        d.addLast(String.format("%tT %s", LocalTime.now(), text));
        while (d.size() > DIARY) d.removeFirst();
    }

    public List<String> diary(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s == null ? List.of() : List.copyOf(s.diary);
    }

    /** L'effetto oscurita' per qualche secondo; nulla per zero o meno. */
    public static void darkness(Player p, int seconds) {
        if (seconds <= 0) return;
        p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, seconds * 20, 0, false, false));
    }

    /** Se ora niente deve spaventare il giocatore. */
    boolean quiet(Player p) {
        Session s = sessions.get(p.getUniqueId());
        if (s == null) return false;
        int now = Bukkit.getCurrentTick();
        return s.paused || now < s.heldUntil || now < s.silentUntil
                || (!calmAllowed && phase(s, now) == Phase.CALM);
    }

    private Session state(Player p) {
        return sessions.computeIfAbsent(p.getUniqueId(), k -> new Session());
    }

    private String levelOf(Player p) {
        BackroomsLevel level = core.getLevelRegistry().getByWorld(p.getWorld());
        return level == null ? "" : level.getId();
    }

    /** L'attesa fino alla prossima carta: lunga, media o breve secondo la fase, scalata
        dal livello e dagli eventi, al massimo il distacco massimo del livello. */
    private int waitTicks(Phase phase, String level) {
        int[] r = phase == Phase.CALM ? waitLong : phase == Phase.NORMAL ? waitMedium : waitShort;
        double seconds = between(r) * levelWait.getOrDefault(level, 1.0) * intervalMultiplier;
        double gap = levelMaxGap.getOrDefault(level, 0.0);
        if (gap > 0) seconds = Math.min(seconds, gap);
        return Math.max(20, (int) Math.round(seconds * 20));
    }

    private void tick() {
        long t = core.getTimers().start();
        int now = Bukkit.getCurrentTick();
        Set<UUID> shared = new HashSet<>();
        for (Map.Entry<UUID, Session> e : new ArrayList<>(sessions.entrySet())) {
            Session s = e.getValue();
            Player p = Bukkit.getPlayer(e.getKey());
            if (s.began < 0 || p == null || !p.isOnline() || p.isDead() || !LevelRegistry.inGioco(p)) continue;
            BackroomsLevel level = core.getLevelRegistry().getByWorld(p.getWorld());
            if (level == null) continue;
            if (quiet(p)) {
                // finche' tace non corre nessun orologio: ripartono da capo
                s.nextDraw = -1;
                s.nextWatched = -1;
                continue;
            }
            Phase phase = phase(s, now);
            if (s.nextWatched < 0) s.nextWatched = now + between(watchedEvery) * 20;
            else if (now >= s.nextWatched) {
                scares.watched(p);
                s.nextWatched = now + between(watchedEvery) * 20;
            }
            if (s.nextDraw < 0) s.nextDraw = now + waitTicks(phase, level.getId());
            if (now < s.nextDraw || shared.contains(e.getKey())) continue;
            s.nextDraw = now + waitTicks(phase, level.getId());
            draw(p, level, phase);
            // chi e' vicino condivide questa pescata
            for (Player o : p.getWorld().getPlayers()) {
                Session so = sessions.get(o.getUniqueId());
                if (o.getUniqueId().equals(p.getUniqueId()) || so == null || so.nextDraw < 0
                        || o.getLocation().distanceSquared(p.getLocation()) > groupRadius * groupRadius) continue;
                so.nextDraw = now + waitTicks(phase(so, now), level.getId());
                shared.add(o.getUniqueId());
            }
        }
        core.getTimers().stop("director", t);
    }

    /** Pesca per peso fra le carte adatte; se una non trova posto prova la successiva. */
    private void draw(Player p, BackroomsLevel level, Phase phase) {
        List<Card> pool = new ArrayList<>();
        for (Card c : deck) {
            if (c.fits(level.getId(), phase) && weight(c) > 0) pool.add(c);
        }
        for (int i = 0; i < TRIES && !pool.isEmpty(); i++) {
            Card c = pick(pool);
            if (play(p, c)) return;
            pool.remove(c);
        }
        note(p, "no card found a place (" + phase.name().toLowerCase(Locale.ROOT) + ")");
    }

    private double weight(Card c) {
        return c.weight() * rarity.getOrDefault(c.id(), 1.0);
    }

    private Card pick(List<Card> pool) {
        double total = 0;
        for (Card c : pool) total += weight(c);
        double r = ThreadLocalRandom.current().nextDouble() * total;
        for (Card c : pool) {
            r -= weight(c);
            if (r < 0) return c;
        }
        return pool.get(pool.size() - 1);
    }

    /** Annuncia la carta a Gaze, la gioca e chiude il biglietto se nessuno l'ha preso. */
    private boolean play(Player p, Card c) {
        Gaze.Ticket ticket = Gaze.open(c.id(), seen -> note(p, c.id() + (seen ? " seen" : " not seen")));
        boolean ran;
        try {
            ran = c.run().test(p);
        } finally {
            if (!ticket.taken()) Gaze.close();
        }
        if (ran) {
            core.getMind().scare(p, c.intensity());
            note(p, "card " + c.id());
        }
        return ran;
    }
}
