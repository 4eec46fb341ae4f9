// Stand-in for the Paper server API: org.bukkit.SoundCategory, the volume slider a sound plays under.
package org.bukkit;

public enum SoundCategory {
    /**
     * Paper has more categories than these four, so the ordinals differ.
     */
    BLOCKS, HOSTILE, PLAYERS, AMBIENT
}
