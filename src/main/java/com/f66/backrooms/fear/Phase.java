package com.f66.backrooms.fear;

import java.util.Locale;

/** The tension phase, parsed from its English or Italian name. */
public enum Phase {
    CALM, NORMAL, TENSE;

    public static Phase parse(String s) {
        if (s == null) return null;
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "calm", "calma" -> CALM;
            case "normal", "normale" -> NORMAL;
            case "tense", "tesa" -> TENSE;
            default -> null;
        };
    }
}
