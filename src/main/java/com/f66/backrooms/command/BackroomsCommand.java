/*
 * Dispatches /bckr. The raid module sees the arguments first and may consume them. execute x y z
 * is open to any player and hands parsed coordinates to TerminalExit. Every other subcommand needs
 * op or backrooms.admin: timers prints or resets the hot-loop timings, while the target
 * subcommands find an online player by exact name at a fixed argument index and hand off to the
 * module that does the work. closet is the one effect built here, as a checked set of block
 * changes.
 */
package com.f66.backrooms.command;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.exit.TerminalExit;
import com.f66.backrooms.fear.Card;
import com.f66.backrooms.fear.Director;
import com.f66.backrooms.fear.Phase;
import com.f66.backrooms.item.Supplies;
import com.f66.backrooms.item.Torch;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.objective.Objectives;
import com.f66.backrooms.pack.LimboPack;
import com.f66.backrooms.player.BackroomsPlayerState;
import com.f66.backrooms.world.BlockLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Il comando {@code /bckr}. Prima lo prova il raid; poi il terminale ({@code execute x y z}),
 * aperto a tutti, e i comandi dello staff su un giocatore bersaglio, il cui nome e' sempre
 * l'ultimo argomento (come li manda la {@link Console}).
 */
public final class BackroomsCommand implements CommandExecutor {

    // durate degli effetti lanciati a mano
    private static final int SECONDI_OSCURITA = 10;
    private static final int SECONDI_FIGURA = 5;
    /**
     * At 20 ticks a second, 40 ticks is two seconds of static, 12 just over half a second for
     * morso, and 60 three seconds for each follia flash.
     */
    private static final int TICK_STATICA = 40;
    private static final int TICK_MORSO = 12;
    private static final int TICK_FOLLIA = 60;

    /**
     * The sides searched for a wall when the player is not facing one; the first match in this
     * order wins.
     */
    private static final BlockFace[] LATI = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /** Un blocco del ripostiglio e il dato che riceve. */
    private record Pezzo(Block block, BlockData data) {}

    private final BackroomsPlugin core;
    private final Console console;
    private final Supplies supplies;
    private final LimboPack pack;

    public BackroomsCommand(BackroomsPlugin core, Console console, Supplies supplies, LimboPack pack) {
        this.core = core;
        this.console = console;
        this.supplies = supplies;
        this.pack = pack;
    }

    /**
     * Ops pass even without the permission node.
     */
    private static boolean staff(CommandSender sender) {
        return sender.isOp() || sender.hasPermission("backrooms.admin");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path below returns true, so Bukkit never prints the command's own usage text.
        if (core.getRaid() != null && core.getRaid().command(sender, args)) return true;
        // No arguments gives an empty sub, which ends in the usage message for staff and in
        // silence for others.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("execute")) {
            // A console sender, or a wrong number of arguments, is ignored without a reply.
            if (sender instanceof Player player && args.length == 4) {
                try {
                    TerminalExit.execute(player, Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                            Integer.parseInt(args[3]));
                } catch (NumberFormatException e) {
                    // coordinate non numeriche: nessun effetto
                }
            }
            return true;
        }
        // il resto e' dello staff: per gli altri nessun effetto
        if (!staff(sender)) return true;
        if (sub.equals("timers")) {
            timers(sender, args.length > 1 && args[1].equalsIgnoreCase("reset"));
            return true;
        }

        // posizione del nome del bersaglio
        int at = switch (sub) {
            // These take a mode, effect or card id in args[1], so the name is args[2], as in fx
            // statica Steve; status and console take the name at args[1].
            case "director", "fx", "scare", "apparition" -> 2;
            case "status", "console" -> 1;
            default -> -1;
        };
        // Unknown subcommands give -1, and too few arguments leave the name index out of range;
        // both get the usage message.
        if (at < 0 || args.length <= at) {
            sender.sendMessage(Lang.c(sender, "command.usage"));
            return true;
        }
        // Only online players can be targeted.
        Player target = Bukkit.getPlayerExact(args[at]);
        if (target == null) {
            sender.sendMessage(Lang.c(sender, "command.player-missing", "player", args[at]));
            return true;
        }
        // Empty for status and console, which take no mode.
        String what = at == 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "director" -> director(sender, what, target);
            case "fx" -> fx(sender, what, target);
            case "scare", "apparition" -> card(sender, what, target);
            case "status" -> status(sender, target);
            // Only console reaches this branch, since any other sub was rejected above with at =
            // -1.
            default -> {
                if (sender instanceof Player player) console.open(player, target);
                else sender.sendMessage(Lang.c(sender, "command.players-only"));
            }
        }
        return true;
    }

    /** I tempi dei punti caldi, una riga per voce; con reset la tabella si svuota. */
    private void timers(CommandSender sender, boolean reset) {
        if (reset) {
            core.getTimers().reset();
            sender.sendMessage(Lang.c(sender, "command.timers-reset"));
            return;
        }
        sender.sendMessage(Lang.c(sender, "command.timers"));
        for (String[] r : core.getTimers().report())
            sender.sendMessage(Lang.c(sender, "command.timers-line",
                    "voice", r[0], "avg", r[1], "max", r[2], "count", r[3]));
    }

    private void director(CommandSender sender, String mode, Player target) {
        Director director = core.getDirector();
        switch (mode) {
            case "pause", "resume" -> director.pause(target, mode.equals("pause"));
            case "auto" -> director.force(target, null);
            case "diary" -> {
                sender.sendMessage(Lang.c(sender, "command.diary", "player", target.getName()));
                for (String riga : director.diary(target))
                    sender.sendMessage(Lang.c(sender, "command.diary-line", "line", riga));
                // The diary lines are the whole reply, so no done line follows.
                return;
            }
            default -> {
                // Any other mode must parse as a Phase; otherwise usage is shown and nothing is
                // forced.
                Phase phase = Phase.parse(mode);
                if (phase == null) {
                    sender.sendMessage(Lang.c(sender, "command.usage"));
                    return;
                }
                director.force(target, phase);
            }
        }
        done(sender, "director " + mode, target, true);
    }

    /** Un effetto della Console, attraverso il metodo del modulo che lo produce. */
    private void fx(CommandSender sender, String effect, Player p) {
        // Each case yields the module's own success flag, or true where the effect has none; an
        // unknown name yields null, which below turns into effect-missing instead of a done or
        // failed reply.
        Boolean ok = switch (effect) {
            case "blackout" -> core.getDark().blackout(p);
            case "blackout-figura" -> core.getDark().blackoutFigure(p);
            case "blackout-smiler" -> core.getDark().blackoutSmiler(p);
            case "oscurita" -> {
                Director.darkness(p, SECONDI_OSCURITA);
                yield true;
            }
            case "segugio" -> core.getSegugio().soon(p);
            case "segugio-via" -> core.getSegugio().retreat(p);
            case "ombra" -> core.getOmbra().start(p);
            case "figura" -> core.getDirector().figure().start(p, SECONDI_FIGURA);
            case "smiler" -> core.getSmiler().card(p);
            case "statica" -> {
                core.getVisor().statica(p, TICK_STATICA);
                yield true;
            }
            case "morso" -> {
                core.getVisor().flash(p, "morso", TICK_MORSO);
                yield true;
            }
            case "follia1", "follia2", "follia3" -> {
                // charAt(6) is the digit after follia, so follia2 flashes follia_2.
                core.getVisor().flash(p, "follia_" + effect.charAt(6), TICK_FOLLIA);
                yield true;
            }
            case "periferico" -> core.getMind().peripherals().show(p, true);
            case "torcia" -> {
                ItemStack torch = Torch.kit();
                // Falls back to a fresh torch item when Torch.kit gives null.
                give(p, torch != null ? torch : Torch.item(1.0, false));
                yield true;
            }
            case "scorte" -> {
                // One item for each id in Supplies.ALL.
                for (String id : Supplies.ALL) give(p, supplies.make(id));
                yield true;
            }
            case "armadio" -> closet(p);
            case "corridoio" -> core.getLoop().enterNow(p);
            case "porta" -> {
                core.getLoop().force(p);
                yield true;
            }
            case "pacchetto" -> {
                pack.send(p);
                yield true;
            }
            default -> null;
        };
        if (ok == null) sender.sendMessage(Lang.c(sender, "command.effect-missing", "effect", effect));
        else done(sender, effect, p, ok);
    }

    /** Gioca subito sul bersaglio la carta del mazzo del Director con questo id. */
    private void card(CommandSender sender, String id, Player p) {
        // The first card with a matching id runs, and its predicate result picks the done or
        // failed reply.
        for (Card c : core.getDirector().cards()) {
            if (c.id().equals(id)) {
                done(sender, id, p, c.run().test(p));
                return;
            }
        }
        sender.sendMessage(Lang.c(sender, "command.card-missing", "card", id));
    }

    /** Una riga per modulo, dalle interrogazioni dei moduli stessi. */
    private void status(CommandSender sender, Player p) {
        BackroomsPlayerState state = core.getPlayerStateManager().get(p);
        Director director = core.getDirector();
        Phase phase = director.phase(p);
        // A missing state shows - for the level and 0 for escalation, a null phase shows -, and
        // sanity and heat go through decimale, so 73.46 prints 73.5.
        List<Component> righe = new ArrayList<>(List.of(
                Lang.c(sender, "command.status.player", "player", p.getName()),
                Lang.c(sender, "command.status.level",
                        "level", state == null || state.getCurrentLevelId() == null ? "-" : state.getCurrentLevelId(),
                        "escalation", state == null ? 0 : state.getEscalationLevel()),
                Lang.c(sender, director.paused(p) ? "command.status.director-paused" : "command.status.director",
                        "phase", phase == null ? "-" : phase.name().toLowerCase(Locale.ROOT)),
                Lang.c(sender, "command.status.sanity", "sanity", decimale(core.getMind().sanity(p))),
                Lang.c(sender, "command.status.heat", "heat", decimale(core.getHeat().heat(p))),
                Lang.c(sender, "command.status.hound", "hound", core.getSegugio().describe(p)),
                Lang.c(sender, "command.status.loop", "laps", core.getLoop().laps(p)),
                Lang.c(sender, "command.status.notices", "seconds", core.getNotices().waitingSeconds(p))));
        // The objective line appears only when Objectives.current is set; raid lines are added
        // last, only when the raid exists.
        if (Objectives.current != null)
            righe.add(Lang.c(sender, "command.status.objective", "objective", Objectives.current.describe(p)));
        if (core.getRaid() != null) righe.addAll(core.getRaid().status(p));
        for (Component riga : righe) sender.sendMessage(riga);
    }

    /**
     * Ricava un ripostiglio nella parete accanto al giocatore, come la nicchia rivestita del
     * generatore ({@code Closets.shellNiche}): la porta chiusa al posto del muro, dietro la
     * cella 1x2 sul blocco segnale, fianchi, fondo e soffitto pieni. Senza un muro accanto lo
     * costruisce verso dove guarda. Ogni blocco passa dal registro; se il registro ne rifiuta
     * uno non si costruisce niente.
     */
    private boolean closet(Player p) {
        // Prefers the wall in front; otherwise the first side wall in LATI order; with none it
        // keeps the facing and builds in open space with smooth sandstone.
        Block piedi = p.getLocation().getBlock();
        BlockFace verso = p.getFacing();
        if (!muro(piedi.getRelative(verso))) {
            for (BlockFace lato : LATI) {
                if (muro(piedi.getRelative(lato))) {
                    verso = lato;
                    break;
                }
            }
        }
        Block fronte = piedi.getRelative(verso);
        // Walls copy the replaced wall's block data, so the closet matches what is around it.
        BlockData parete = muro(fronte) ? fronte.getBlockData() : Material.SMOOTH_SANDSTONE.createBlockData();
        int dx = verso.getModX(), dz = verso.getModZ();
        // Swapping x and z gives the sideways axis: facing north, (0, -1), gives (-1, 0), the
        // west-east line; both signs are used below, so its sign does not matter.
        int lx = dz, lz = dx; // perpendicolare (laterali)
        // The door takes the wall block next to the feet, and the cell is the block behind it.
        Block cella = fronte.getRelative(dx, 0, dz);

        List<Pezzo> pezzi = new ArrayList<>();
        // Heights 0 and 1 each get seven pieces: both cell sides, the cell back, both door jambs,
        // the cleared cell and one door half.
        for (int h = 0; h <= 1; h++) {
            pezzi.add(new Pezzo(cella.getRelative(lx, h, lz), parete));
            pezzi.add(new Pezzo(cella.getRelative(-lx, h, -lz), parete));
            pezzi.add(new Pezzo(cella.getRelative(dx, h, dz), parete));
            pezzi.add(new Pezzo(fronte.getRelative(lx, h, lz), parete));
            pezzi.add(new Pezzo(fronte.getRelative(-lx, h, -lz), parete));
            pezzi.add(new Pezzo(cella.getRelative(0, h, 0), Material.AIR.createBlockData()));
            pezzi.add(new Pezzo(fronte.getRelative(0, h, 0), porta(verso, h == 0 ? Bisected.Half.BOTTOM : Bisected.Half.TOP)));
        }
        pezzi.add(new Pezzo(cella.getRelative(0, 2, 0), parete)); // soffitto
        pezzi.add(new Pezzo(fronte.getRelative(0, 2, 0), parete)); // "lintello"
        // The block under the cell becomes the hiding marker from Hiding.
        pezzi.add(new Pezzo(cella.getRelative(0, -1, 0), core.getHiding().marker().createBlockData()));

        // All 17 pieces are checked before any is placed, so a single refusal leaves the world
        // unchanged.
        for (Pezzo pz : pezzi) {
            if (!BlockLedger.allow(pz.block())) return false;
        }
        // Placed with physics off, so neighbour updates do not act on half-built pieces such as a
        // lone door half.
        for (Pezzo pz : pezzi) pz.block().setBlockData(pz.data(), false);
        return true;
    }

    private static boolean muro(Block b) {
        // A wall here means two stacked occluding blocks, the height of the closet.
        return b.getType().isOccluding() && b.getRelative(BlockFace.UP).getType().isOccluding();
    }

    private static BlockData porta(BlockFace facing, Bisected.Half half) {
        BlockData data = Material.BIRCH_DOOR.createBlockData();
        // If the data is not a Door, it is returned with its default states.
        if (data instanceof Door d) {
            d.setFacing(facing);
            d.setHalf(half);
            d.setOpen(false);
        }
        return data;
    }

    /** Nell'inventario; quello che non ci sta cade ai piedi del giocatore. */
    private static void give(Player p, ItemStack item) {
        // addItem returns what did not fit; each leftover stack is dropped at the player's feet.
        for (ItemStack resto : p.getInventory().addItem(item).values())
            p.getWorld().dropItemNaturally(p.getLocation(), resto);
    }

    private static String decimale(double v) {
        // Locale.ROOT keeps a point as the decimal separator whatever the server's locale.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static void done(CommandSender sender, String what, Player p, boolean ok) {
        // ok picks command.done or command.failed, both filled with what and the player's name.
        sender.sendMessage(Lang.c(sender, ok ? "command.done" : "command.failed", "what", what, "player", p.getName()));
    }
}
