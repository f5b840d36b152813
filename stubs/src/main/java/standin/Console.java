// Stand-in for a Bukkit server's console: starts the stand-in server with a plugin jar, one action a line.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.load(Path.of(args[0]));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            console.line(line);
        }
        server.shutdown();
        server.getOnlinePlayers().forEach(console::look);
    }

    /**
     * Runs one line, then one tick.
     */
    public void line(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].startsWith("/")) {
                server.dispatchCommand(server.getConsoleSender(), line.trim().substring(1));
            } else if (words[0].equals("join")) {
                boolean op = words.length > 2 && words[2].equals("op");
                server.join(words[1], op, Arrays.copyOfRange(words, op ? 3 : 2, words.length));
            } else if (!words[0].isEmpty()) {
                act(server.getPlayerExact(words[0]), words, line.trim().substring(words[0].length()).trim());
            }
        } catch (RuntimeException e) {
            server.print("error: " + e);
        }
        // One tick follows each line, even a failed one, so tasks queued by runTask run before the
        // next line is read, not on a server's clock of 20 ticks a second.
        server.tick();
    }

    private void act(Player player, String[] words, String rest) {
        if (player == null) {
            server.print(words[0] + " is not online");
            return;
        }
        if (rest.startsWith("/")) {
            server.type(player, rest);
            return;
        }
        switch (words[1]) {
            case "chat" -> server.type(player, rest.substring(4).trim());
            case "quit" -> server.quit(player, null);
            case "give" -> player.getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase())));
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "use" -> {
                Player target = words.length > 2 ? server.getPlayerExact(words[2]) : null;
                // Fires one event, for the main hand, passing the held item even when its slot is
                // empty; Bukkit can fire a second event for the off hand, and fires none for
                // right-clicking air with an empty hand.
                server.fire(target == null
                        ? new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand(), EquipmentSlot.HAND)
                        : new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
            }
            case "move" -> move(player, words);
            case "click" -> server.fire(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2]),
                    ClickType.valueOf(words.length > 3 ? words[3] : "LEFT")));
            case "drag" -> server.fire(new InventoryDragEvent(player.getOpenInventory(),
                    Arrays.stream(words, 2, words.length).map(Integer::valueOf).collect(Collectors.toSet())));
            case "drop" -> server.fire(new PlayerDropItemEvent(player));
            case "swap" -> server.fire(new PlayerSwapHandItemsEvent(player));
            case "place" -> server.fire(new BlockPlaceEvent(player));
            case "break" -> server.fire(new BlockBreakEvent(player));
            case "pickup" -> server.fire(new EntityPickupItemEvent(player));
            case "look" -> look(player);
            default -> server.print("unknown action: " + words[1]);
        }
    }

    /**
     * NAME move X Y Z [YAW]: the player goes where the listeners leave the move.
     */
    private void move(Player player, String[] words) {
        Location from = player.getLocation();
        PlayerMoveEvent event = server.fire(new PlayerMoveEvent(player, from, new Location(from.getWorld(),
                Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                words.length > 5 ? Float.parseFloat(words[5]) : from.getYaw())));
        if (!event.isCancelled()) {
            player.teleport(event.getTo());
        }
        server.print(player.getName() + " is at " + player.getLocation());
    }

    private void look(Player player) {
        StringBuilder slots = new StringBuilder();
        ItemStack[] items = player.getInventory().getContents();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                String name = ChatColor.stripColor(items[slot].getItemMeta().getDisplayName());
                slots.append(' ').append(slot).append('=').append(items[slot].getType()).append(name == null ? "" : " \"" + name + "\"");
            }
        }
        server.print(player.getName() + ": " + player.getLocation() + ", " + player.getGameMode() + ", allow-flight "
                + player.getAllowFlight() + ", flying " + player.isFlying() + ", invulnerable " + player.isInvulnerable()
                + ", permissions " + player.getAttachedPermissions() + ", slots" + slots);
    }
}
