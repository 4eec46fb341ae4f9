// Stand-in for the Paper server API: com.destroystokyo.paper.profile.PlayerProfile.
package com.destroystokyo.paper.profile;

public interface PlayerProfile {

    void setProperty(ProfileProperty property);
}
