// Stand-in for the Paper server API: com.destroystokyo.paper.profile.ProfileProperty.
package com.destroystokyo.paper.profile;

public final class ProfileProperty {

    private final String name;
    private final String value;

    /**
     * Stores both unchecked; Paper's constructor rejects a null name or value.
     */
    public ProfileProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
