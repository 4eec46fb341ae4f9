package com.f66.backrooms.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Lightweight timing instrumentation for hot paths.
 *
 * <p>A voice = a named section. Call {@link #start} at the beginning of the
 * work and {@link #stop} at the end: if the elapsed time ({@code ms}) exceeds
 * the warn threshold, a <strong>warn</strong> is logged. {@link #report}
 * lists average, max and count for every voice.</p>
 */
public final class Timers {

    /** A tracked section with its counters. */
    private static final class Voce {
        long count;
        double sumMs;
        double maxMs;
        long lastWarn; // last warn's timestamp (ms), to avoid spamming
    }

    private final Map<String, Voce> voci = new TreeMap<>();
    private final Logger log;
    private final double warnMs;

    public Timers(Logger log, double warnMs) {
        this.log = log;
        this.warnMs = warnMs;
    }

    /**
     * Opens a measurement. Returns a token (the nanoTime start value) to pass
     * to {@link #stop}.
     */
    public long start() {
        return System.nanoTime();
    }

    /**
     * Ends a measurement and accumulates it into the named voice. If the
     * elapsed time exceeds the threshold, logs a warn (throttled to 1 per
     * minute per voice so it doesn't flood the log).
     */
    public void stop(String voce, long token) {
        double ms = (System.nanoTime() - token) / 1_000_000.0;
        Voce v = voci.computeIfAbsent(voce, k -> new Voce());
        v.count++;
        v.sumMs += ms;
        if (ms > v.maxMs) {
            v.maxMs = ms;
        }
        if (ms > warnMs) {
            long now = System.currentTimeMillis();
            if (now - v.lastWarn > 60_000L) {
                v.lastWarn = now;
                log.warning(String.format(Locale.ROOT, "backrooms: '%s' took %.1f ms", voce, ms));
            }
        }
    }

    /** Resets every timer. */
    public void reset() {
        voci.clear();
    }

    /**
     * Produces the report [voice | avg | max | count], one row for each
     * tracked voice.
     */
    public List<String[]> report() {
        List<String[]> rows = new ArrayList<>();
        for (var e : voci.entrySet()) {
            Voce v = e.getValue();
            double avg = v.count == 0 ? 0 : v.sumMs / v.count;
            rows.add(new String[]{
                    e.getKey(),
                    String.format(Locale.ROOT, "%.3f", avg),
                    String.format(Locale.ROOT, "%.1f", v.maxMs),
                    String.valueOf(v.count),
            });
        }
        return rows;
    }
}
