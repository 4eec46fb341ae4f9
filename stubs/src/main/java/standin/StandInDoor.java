// Stand-in for the Paper server API: door data: facing, half, hinge, open, powered.
package standin;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;

final class StandInDoor extends StandInBlockData implements Door {

    private BlockFace facing = BlockFace.NORTH;
    private Half half = Half.BOTTOM;
    private Hinge hinge = Hinge.LEFT;
    private boolean open;
    private boolean powered;

    StandInDoor(Material material) {
        super(material);
    }

    @Override
    Map<String, String> state() {
        Map<String, String> s = super.state();
        s.put("facing", lower(facing));
        s.put("half", half == Half.TOP ? "upper" : "lower");
        s.put("hinge", lower(hinge));
        s.put("open", String.valueOf(open));
        s.put("powered", String.valueOf(powered));
        return s;
    }

    @Override
    boolean apply(String key, String value) {
        String v = value.toUpperCase(Locale.ROOT);
        switch (key) {
            case "facing" -> facing = BlockFace.valueOf(v);
            case "half" -> half = v.equals("UPPER") ? Half.TOP : Half.BOTTOM;
            case "hinge" -> hinge = Hinge.valueOf(v);
            case "open" -> open = Boolean.parseBoolean(value);
            case "powered" -> powered = Boolean.parseBoolean(value);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setFacing(BlockFace facing) {
        if (facing.getModY() != 0 || facing == BlockFace.SELF) {
            throw new IllegalArgumentException("Invalid face for a door: " + facing);
        }
        this.facing = facing;
    }

    @Override
    public void setHalf(Half half) {
        this.half = half;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void setOpen(boolean open) {
        this.open = open;
    }
}
