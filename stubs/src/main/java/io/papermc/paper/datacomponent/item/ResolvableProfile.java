// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.ResolvableProfile, a skin owner.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import standin.StandInItemComponents;

public interface ResolvableProfile {

    static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        return new StandInItemComponents.Profile(profile);
    }
}
