package com.f66.backrooms.player;

import java.util.HashMap;
import java.util.Map;

/**
 * What the Backrooms know of a player in a level: the level, when they entered it, and the
 * level's scratch data. Escalation grows with the whole minutes spent since the entry.
 */
public class BackroomsPlayerState {

    private final Map<String, String> customData = new HashMap<>();
    private long entryTimestamp;
    private String currentLevelId;

    public void clearCustomData() {
        customData.clear();
    }

    public void setCustomData(String key, String value) {
        customData.put(key, value);
    }

    public String getCustomData(String key) {
        return customData.get(key);
    }

    public void setEntryTimestamp(long epochMs) {
        this.entryTimestamp = epochMs;
    }

    public String getCurrentLevelId() {
        return currentLevelId;
    }

    public void setCurrentLevelId(String levelId) {
        this.currentLevelId = levelId;
    }

    /** Whole minutes since the player entered the level; 0 before any entry. */
    public int getEscalationLevel() {
        if (entryTimestamp <= 0) {
            return 0;
        }
        return (int) Math.max(0, (System.currentTimeMillis() - entryTimestamp) / 60_000L);
    }
}
