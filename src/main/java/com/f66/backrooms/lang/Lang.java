package com.f66.backrooms.lang;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Messaggi del plugin in piu' lingue. I testi vivono in {@code lang/<codice>.yml}: i default di
 * {@code lang/en.yml} e {@code lang/it.yml} (inclusi nel JAR) vengono copiati nella cartella dati
 * del plugin se mancano, dove possono essere modificati. Il file su disco della lingua scelta
 * SOVRASCRIVE i default.
 *
 * <p>L'inglese e' il default: ogni chiave mancante nella lingua scelta ricade sull'inglese.
 *
 * <p>Colori: i testi usano i codici legacy {@code &x}; i testi che contengono {@code §} vengono
 * letti con il parser {@code §}. Si sceglie il parser in base al carattere presente nel messaggio.
 */
public final class Lang {

    /** Lingua di ripiego: chiude la catena quando una chiave manca altrove. */
    public static final String BASE = "en";

    /** Le lingue per le quali il JAR porta un file a corredo. */
    public static final List<String> LINGUE = List.of("en", "it");

    private static final LegacyComponentSerializer SEZ =
            LegacyComponentSerializer.builder().character('§').hexColors().build();

    private static final LegacyComponentSerializer AMP =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    private static volatile String lingua = BASE;

    private static volatile Map<String, Object> testi;

    private Lang() {}

    /** Il codice della lingua attualmente in uso. */
    public static String lingua() {
        return lingua;
    }

    /** Sceglie una lingua cambiandola subito in memoria (senza ricaricare tutto il plugin). */
    public static synchronized void imposta(String code) {
        // For example, " IT " becomes "it", and null or blank falls back to BASE.
        String normalizzato = code == null || code.isBlank() ? BASE : code.trim().toLowerCase(Locale.ROOT);
        // Cambiando lingua i testi in memoria non valgono piu': `mappa()` li rilegge dal JAR.
        if (!normalizzato.equals(lingua)) {
            testi = null;
        }
        lingua = normalizzato;
    }

    /**
     * Riscritture per i file gia' installati. {@link #carica} copia un default SOLO se il file su
     * disco manca, quindi un file gia' presente resta com'era. Coppie {@code {vecchio, nuovo}},
     * applicate al valore intero (testo + virgolette) cosi' il nuovo testo resta ben formato.
     */
    static final String[][] REPLACED = {
            {"\"&7Raccogli &f%n% libri&7 dagli scaffali scolpiti.\"",
                    "\"&7Raccogli &f%n% libri&7 dalle scrivanie scolpite sparse nella Biblioteca: segui il fruscio delle pagine.\""},
            {"\"&7&oGli scaffali scolpiti hanno ancora libri: guarda meglio.\"",
                    "\"&7&oPagine che frusciano, a %dir%...\""},
            {"\"&7Collect &f%n% books&7 from the chiseled shelves.\"",
                    "\"&7Collect &f%n% books&7 from the chiseled desks scattered around the Library: follow the rustle of the pages.\""},
            {"\"&7&oThe chiseled shelves still hold books: look closer.\"",
                    "\"&7&oPages rustling, to the %dir%...\""}
    };

    /**
     * Carica {@code lang/en.yml}, poi la lingua scelta sopra (se diversa), poi il file su disco
     * della lingua scelta. Un file senza alcune chiavi non rompe niente, perche' si ricade sullo
     * standard.
     */
    public static void carica(JavaPlugin plugin, String code) {
        // The language is normalised first, and any cache is dropped. Until the map is published
        // below, readers get the JAR-only texts from mappa().
        imposta(code);
        HashMap<String, Object> mappa = new HashMap<>();
        unisci(mappa, dalJar(BASE)); // 1. standard
        if (!BASE.equals(lingua)) {
            unisci(mappa, dalJar(lingua)); // 2. la lingua scelta vince
        }

        // This loops over every bundled language, not only the chosen one, so both installed files
        // are kept up to date.
        for (String c : LINGUE) {
            File file = new File(plugin.getDataFolder(), "lang/" + c + ".yml");
            // Il default del JAR si scrive SOLO se il file su disco non c'e'.
            if (!file.isFile() && dalJarTesto(c) != null) {
                try {
                    plugin.saveResource("lang/" + c + ".yml", false); // crea la cartella
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("lang/" + c + ".yml not written: " + e.getMessage());
                }
            }
            // Aggiorna il file su disco: "/backrooms " -> "/bckr " e le frasi di REPLACED.
            if (file.isFile()) {
                try {
                    String vecchio = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                    // Running this again finds nothing to replace, because neither "/bckr " nor
                    // the new texts contain the old ones. Including the quotes keeps a match to
                    // the whole YAML value.
                    String nuovo = vecchio.replace("/backrooms ", "/bckr ");
                    for (String[] r : REPLACED) {
                        nuovo = nuovo.replace(r[0], r[1]);
                    }
                    // The file is rewritten only when something changed, so an untouched file
                    // keeps its timestamp and formatting.
                    if (!nuovo.equals(vecchio)) {
                        Files.writeString(file.toPath(), nuovo, StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("lang/" + c + ".yml: /backrooms -> /bckr not done: " + e.getMessage());
                }
            }
        }

        // Il file su disco della lingua scelta vince sui testi del JAR: cosi' si tara una frase
        // senza ricompilare.
        File file = new File(plugin.getDataFolder(), "lang/" + lingua + ".yml");
        // This runs for any language code, including ones not in LINGUE, as long as the file
        // exists on disk.
        if (file.isFile()) {
            try {
                YamlConfiguration esterna = new YamlConfiguration();
                // Lo si legge dal DISCO: `dalJar` prenderebbe quello nel JAR, non quello modificato.
                esterna.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                unisci(mappa, esterna);
            } catch (Exception e) {
                // Un YAML con errori non deve spegnere i messaggi: meglio i testi del JAR.
                plugin.getLogger().warning("lang/" + lingua + ".yml could not be read, using the built-in texts: " + e.getMessage());
            }
        }
        // The whole map is published in one volatile write, so readers see either the old texts or
        // the complete new ones.
        testi = mappa;
    }

    /**
     * La chiave ha un testo non vuoto? {@link #t(String, Object...)} per una chiave mancante
     * restituirebbe comunque un testo (la chiave stessa).
     */
    public static boolean ha(String chiave) {
        Object v = mappa().get(chiave);
        // An empty list or an empty string counts as missing, so callers can test for a real text
        // before using t, which never returns null.
        return v != null && !(v instanceof List<?> l && l.isEmpty()) && !(v instanceof String s && s.isEmpty());
    }

    /** Versione con mittente: il mittente non cambia il testo. */
    public static String t(CommandSender sender, String key, Object... args) {
        return t(key, args);
    }

    /** Testo di una chiave con i segnaposto {@code %nome%} sostituiti, uno per coppia. */
    public static String t(String key, Object... args) {
        Object trovato = mappa().get(key);
        // List values are joined with newlines, and an empty list gives "".
        String base = trovato instanceof List<?> lista
                ? lista.stream().map(String::valueOf).reduce((a, b) -> a + "\n" + b).orElse("")
                : trovato == null ? key : String.valueOf(trovato);
        return sostituisci(base, args);
    }

    /** Versione con mittente: il mittente non cambia il testo. */
    public static Component c(CommandSender sender, String key, Object... args) {
        return colori(t(key, args));
    }

    /** Componente pronto all'uso, con i colori {@code &x}/{@code §x}/{@code &#RRGGBB} resi. */
    public static Component c(String key, Object... args) {
        return colori(t(key, args));
    }

    /**
     * Una chiave puo' essere stringa o lista di stringhe (le descrizioni lunghe). In entrambi i casi
     * si restituiscono le VOCI come stringhe, senza sostituire segnaposto e con i colori non ancora
     * resi, invece di saldarle in un testo unico come {@link #t(String, Object...)}.
     */
    public static List<String> lista(String key) {
        Object trovato = mappa().get(key);
        List<String> out = new ArrayList<>();
        if (trovato instanceof List<?> lista) {
            for (Object riga : lista) {
                // A null list item becomes the text "null".
                out.add(String.valueOf(riga));
            }
        } else if (trovato != null) {
            out.add(String.valueOf(trovato));
        }
        return out;
    }

    /**
     * Sceglie il parser dai codici CONTENUTI nel testo. Una stringa col {@code §} va letta col
     * serializer §; tutto il resto col carattere {@code &}.
     */
    public static Component colori(String testo) {
        // Any '§' sends the whole text through the § serializer, so '&' codes in that same text
        // are not read as colours.
        return testo.indexOf('§') >= 0 ? SEZ.deserialize(testo) : AMP.deserialize(testo);
    }

    /** Sostituisce {@code %nome%} con il valore di ciascuna coppia {@code (nome, valore)}. */
    private static String sostituisci(String base, Object... args) {
        // Arguments are read in (name, value) pairs, and a trailing unpaired argument is ignored.
        // For example, ("n", 5) turns "%n%" into "5". Pairs apply in order, so a value containing
        // a later %name% also gets replaced.
        for (int i = 0; i + 1 < args.length; i += 2) {
            base = base.replace("%" + args[i] + "%", String.valueOf(args[i + 1]));
        }
        return base;
    }

    private static synchronized Map<String, Object> mappa() {
        // The volatile field is read once, so a null written by imposta between the check and the
        // return cannot leak out.
        Map<String, Object> cache = testi;
        if (cache != null) {
            return cache;
        }
        HashMap<String, Object> mappa = new HashMap<>();
        unisci(mappa, dalJar(BASE));
        if (!BASE.equals(lingua)) {
            unisci(mappa, dalJar(lingua));
        }
        testi = mappa;
        return mappa;
    }

    /** Solo le chiavi foglia: {@code getKeys(true)} espone anche le sezioni intermedie. */
    private static void unisci(Map<String, Object> mappa, YamlConfiguration yml) {
        if (yml == null) {
            return;
        }
        for (String chiave : yml.getKeys(true)) {
            // Only leaves are stored, under dotted paths such as "a.b"; section objects are
            // skipped.
            if (!yml.isConfigurationSection(chiave)) {
                mappa.put(chiave, yml.get(chiave));
            }
        }
    }

    /** Il default incluso nel JAR, o {@code null} se manca o non si legge. */
    public static String dalJarTesto(String code) {
        // The stream is always closed, and any read error turns into null.
        try (InputStream in = Lang.class.getClassLoader().getResourceAsStream("lang/" + code + ".yml")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A bundled file that does not parse gives null. unisci skips null, so its keys fall back to
     * English or to the key itself.
     */
    private static YamlConfiguration dalJar(String code) {
        String testo = dalJarTesto(code);
        if (testo == null) {
            return null;
        }
        try {
            YamlConfiguration yml = new YamlConfiguration();
            yml.loadFromString(testo);
            return yml;
        } catch (Exception e) {
            return null;
        }
    }
}
