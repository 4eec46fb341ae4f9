// Stand-in for the Paper server API: door data: facing, half, hinge, open, powered.
package standin;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.type.Door;

final class StandInDoor extends StandInBlockData implements Door {

    StandInDoor(Material material, Map<String, List<String>> schema) {
        super(material, schema);
    }
}
