// Stand-in for the Paper server API: a player profile: id, name and properties (the skin's "textures");
// serializable, so a head's profile travels in item bytes.
package standin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

public final class StandInPlayerProfile implements PlayerProfile, Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final String name;
    private final LinkedHashMap<String, String> properties = new LinkedHashMap<>();

    public StandInPlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public void setProperty(ProfileProperty property) {
        // Only the name and value are kept; a signed texture's signature is dropped, unlike
        // Paper's profile, which stores it with each property.
        properties.put(property.getName(), property.getValue());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPlayerProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name)
                && properties.equals(p.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, properties);
    }

    @Override
    public String toString() {
        return "Profile{" + name + ", " + id + ", " + properties.keySet() + "}";
    }
}
