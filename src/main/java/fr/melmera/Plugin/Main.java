/*
 * Runs a staff moderation mode and the /fly, /tempban, /freeze, /kick and /invsee commands.
 * onCommand gates each command by grade permissions and, for non-ops, by being in moderation mode.
 * enableModMode stores the player's inventory, location, game mode and invulnerability in per-UUID
 * maps and hands out tool items; disableModMode takes those entries back out and restores the
 * player. Event handlers read the shared sets modModePlayers and frozenPlayers to lock down
 * moderators' inventories and the world, hold frozen players in place, and turn right-clicks with
 * the tool items into command actions. A kick by item takes two steps: the click records a pending
 * target, and the moderator's next chat line becomes the reason.
 */
package fr.melmera.Plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance is both the executor for every command and the listener for every event, so all
 * handlers share the maps and sets declared below.
 */
public class Main extends JavaPlugin implements CommandExecutor, Listener {
    /**
     * A player passes canUseModCommand if they hold "grade." plus any entry here, for example
     * grade.modo.
     */
    private static final List<String> ALLOWED_GRADES = Arrays.asList(
            "modotest", "modo", "hautmodo", "supermodo", "admin", "responsable", "fonda"
    );

    /**
     * 10 * 60 * 1000 = 600,000 ms, ten minutes, which matches the wording of the tempban messages;
     * the product fits in int before widening.
     */
    private static final long TEMPBAN_DURATION_MS = 10 * 60 * 1000;

    /**
     * Holds the UUIDs of players currently in moderation mode. Most handlers branch on membership.
     * It is only read and written on the main thread; the async chat handler reaches it through a
     * scheduled task.
     */
    private final Set<UUID> modModePlayers = new HashSet<>();
    /**
     * Holds the UUIDs that onPlayerMove pins in place and onCommandPreprocess blocks. An entry is
     * removed on a second toggle or when the player quits.
     */
    private final Set<UUID> frozenPlayers = new HashSet<>();
    /**
     * Filled at enable with putIfAbsent and emptied by remove at disable, so each player has at
     * most one stored inventory at a time.
     */
    private final Map<UUID, InventorySnapshot> savedInventories = new HashMap<>();
    private final Map<UUID, Boolean> savedInvulnerableStates = new HashMap<>();
    private final Map<UUID, Location> savedModLocations = new HashMap<>();
    private final Map<UUID, GameMode> savedGameModes = new HashMap<>();
    /**
     * Holds one permission attachment per online op, reused across calls so that repeated joins or
     * enables do not stack attachments.
     */
    private final Map<UUID, PermissionAttachment> opSeeAttachments = new HashMap<>();
    /**
     * Maps a lower-cased player name to an expiry time in epoch milliseconds. It is concurrent
     * because handleTempban writes it on the main thread, while the async pre-login handler reads
     * and removes entries.
     */
    private final Map<String, Long> tempBansByName = new ConcurrentHashMap<>();
    /**
     * Maps a moderator's UUID to the UUID of the player they are about to kick. It is concurrent
     * because the async chat event consumes entries.
     */
    private final Map<UUID, UUID> pendingKickTargets = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // A command missing from plugin.yml only logs a warning, and the other registrations still
        // run.
        registerCommand("mod");
        registerCommand("fly");
        registerCommand("tempban");
        registerCommand("freeze");
        registerCommand("kick");
        registerCommand("invsee");

        // The loop covers ops who are already online when the plugin enables, since no join event
        // fires for them.
        Bukkit.getPluginManager().registerEvents(this, this);
        for (Player player : Bukkit.getOnlinePlayers()) {
            ensureOpCanSeeVanished(player);
        }
    }

    @Override
    public void onDisable() {
        // Each moderator is restored silently before the set is cleared, so nobody keeps the tool
        // inventory once the plugin stops.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (modModePlayers.contains(player.getUniqueId())) {
                disableModMode(player, true);
            }
        }
        modModePlayers.clear();
        pendingKickTargets.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            removeOpSeeAttachment(player);
        }
    }

    private void registerCommand(String name) {
        if (getCommand(name) != null) {
            getCommand(name).setExecutor(this);
        } else {
            getLogger().warning("Commande absente du plugin.yml: " + name);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Uses the declared command name rather than the typed label, so aliases reach the same
        // branch.
        String commandName = command.getName().toLowerCase();

        // The commands act on the sender as a player (inventory, flight, location), so the console
        // is refused up front.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Cette commande est reservee aux joueurs.");
            return true;
        }

        // /mod is handled first because toggling the mode only needs a grade, not already being in
        // the mode.
        if ("mod".equals(commandName)) {
            if (!canUseModCommand(player)) {
                player.sendMessage(ChatColor.RED + "Tu n'as pas le grade requis pour utiliser /mod.");
                return true;
            }
            if (modModePlayers.contains(player.getUniqueId())) {
                disableModMode(player, false);
            } else {
                enableModMode(player);
            }
            return true;
        }

        if (!canUseModCommand(player)) {
            player.sendMessage(ChatColor.RED + "Tu n'as pas le grade requis.");
            return true;
        }

        // OP can use /fly without mod mode
        if ("fly".equals(commandName) && player.isOp() && !modModePlayers.contains(player.getUniqueId())) {
            handleFly(player);
            return true;
        }

        // Ops pass without the mode, but other graded players must be in it. onCommandPreprocess
        // already cancels these commands for non-op graded players, so this check is a second
        // barrier.
        if (!player.isOp() && !modModePlayers.contains(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Active d'abord le mode moderation avec /mod.");
            return true;
        }

        switch (commandName) {
            case "fly" -> handleFly(player);
            case "tempban" -> handleTempban(player, args);
            case "freeze" -> handleFreeze(player, args);
            case "kick" -> handleKick(player, args);
            case "invsee" -> handleInvsee(player, args);
            // Returning false makes Bukkit show the usage from plugin.yml for a command that has
            // no branch here.
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The modmode.use permission or op status accepts at once; otherwise each grade node is tried
     * in list order until one matches.
     */
    private boolean canUseModCommand(Player player) {
        if (player.hasPermission("modmode.use") || player.isOp()) {
            return true;
        }
        for (String grade : ALLOWED_GRADES) {
            if (player.hasPermission("grade." + grade)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The snapshot must be taken before the inventory is cleared below. The saved location, game
     * mode and invulnerability are consumed only by disableModMode.
     */
    private void enableModMode(Player player) {
        UUID uuid = player.getUniqueId();
        // putIfAbsent keeps an existing snapshot, so a stored real inventory is never overwritten
        // by a tool inventory.
        savedInventories.putIfAbsent(uuid, InventorySnapshot.from(player));
        savedModLocations.put(uuid, player.getLocation().clone());
        savedGameModes.put(uuid, player.getGameMode());

        // Save vanilla invulnerability state so we can restore it on disable
        savedInvulnerableStates.put(uuid, player.isInvulnerable());

        modModePlayers.add(uuid);

        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        // An array of four nulls empties every armor slot.
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setItemInOffHand(null);

        player.setInvulnerable(true);
        // Tool items are given only after the clear, so they end up in empty hotbar slots 0 to 6.
        giveModItems(player);

        // Grant operation group
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + player.getName() + " parent add operation");

        // Toggle SuperVanish for the player
        Bukkit.dispatchCommand(player, "supervanish");

        player.sendMessage(ChatColor.GREEN + "Mode moderation active.");
    }

    /**
     * Removing the UUID from the set first stops the lock-down handlers from treating the player
     * as a moderator while the restore runs. silent is true when called from onDisable and onQuit.
     */
    private void disableModMode(Player player, boolean silent) {
        UUID uuid = player.getUniqueId();
        modModePlayers.remove(uuid);
        // Dropping the pending kick stops the player's next chat line from being swallowed as a
        // reason after leaving the mode.
        pendingKickTargets.remove(uuid);

        InventorySnapshot snapshot = savedInventories.remove(uuid);
        if (snapshot != null) {
            snapshot.restore(player);
        } else {
            // Without a snapshot the tool items are still wiped rather than left with the player.
            player.getInventory().clear();
        }

        Location savedLocation = savedModLocations.remove(uuid);
        // The saved world may have been unloaded, so the teleport is skipped when getWorld returns
        // null.
        if (savedLocation != null && savedLocation.getWorld() != null) {
            player.teleport(savedLocation);
        }

        GameMode savedGameMode = savedGameModes.remove(uuid);
        if (savedGameMode != null) {
            player.setGameMode(savedGameMode);
        }

        // Flight is turned off after the game mode is restored, whatever the player's flight state
        // was before the mode.
        player.setFlying(false);
        player.setAllowFlight(false);

        // The same toggle command as at enable, run again as the player.
        Bukkit.dispatchCommand(player, "supervanish");

        Boolean wasInvulnerable = savedInvulnerableStates.remove(uuid);
        // A missing entry counts as not invulnerable.
        player.setInvulnerable(wasInvulnerable != null && wasInvulnerable);

        // Remove operation group
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + player.getName() + " parent remove operation");

        if (!silent) {
            player.sendMessage(ChatColor.YELLOW + "Mode moderation desactive. Inventaire restaure.");
        }
    }

    /**
     * The interact handlers match tools by Material alone, not by display name or slot, so the
     * names set here are only labels.
     */
    private void giveModItems(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.setItem(0, createItem(Material.BLAZE_ROD, ChatColor.GOLD + "Freeze"));
        inventory.setItem(1, createItem(Material.FEATHER, ChatColor.WHITE + "Fly"));
        inventory.setItem(2, createItem(Material.SNOWBALL, ChatColor.AQUA + "Vanish"));
        inventory.setItem(3, createItem(Material.BARRIER, ChatColor.RED + "Kick"));
        inventory.setItem(4, createItem(Material.NETHER_WART, ChatColor.DARK_RED + "Invsee"));
        inventory.setItem(5, createItem(Material.STRING, ChatColor.GRAY + "Spectator"));
        inventory.setItem(6, createItem(Material.WOODEN_SWORD, ChatColor.GREEN + "Survival"));
    }

    private ItemStack createItem(Material material, String displayName) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null, and the display name is then skipped.
        if (meta != null) {
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Flips allowFlight. When flight is turned off, setFlying(false) also ends any flight in
     * progress.
     */
    private void handleFly(Player player) {
        boolean newState = !player.getAllowFlight();
        player.setAllowFlight(newState);
        if (!newState) {
            player.setFlying(false);
        }
        player.sendMessage(newState
                ? ChatColor.GREEN + "Fly active."
                : ChatColor.YELLOW + "Fly desactive.");
    }

    /**
     * The target must be online, because the ban is applied by kicking them. For example,
     * "/tempban Bob spam chat" gives the reason "spam chat" and stores the key "bob".
     */
    private void handleTempban(Player player, String[] args) {
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /tempban <joueur> [raison]");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Joueur introuvable ou hors-ligne.");
            return;
        }

        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : "Aucune raison specifiee";

        long expiresAt = System.currentTimeMillis() + TEMPBAN_DURATION_MS;
        // The name is lower-cased so onAsyncPreLogin matches the ban whatever case the login uses.
        tempBansByName.put(target.getName().toLowerCase(), expiresAt);

        target.kickPlayer(ChatColor.RED + "Tu es tempban 10 minutes. Raison: " + reason);
        player.sendMessage(ChatColor.GREEN + target.getName() + " est tempban 10 minutes.");
    }

    private void handleFreeze(Player actor, String[] args) {
        // Exactly one argument is accepted; both zero and two or more print the usage.
        if (args.length != 1) {
            actor.sendMessage(ChatColor.RED + "Usage: /freeze <joueur>");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            actor.sendMessage(ChatColor.RED + "Joueur introuvable ou hors-ligne.");
            return;
        }

        toggleFreeze(actor, target);
    }

    /**
     * Shared by /freeze and the blaze-rod click, so both paths toggle the same set entry.
     */
    private void toggleFreeze(Player actor, Player target) {
        UUID uuid = target.getUniqueId();
        if (frozenPlayers.contains(uuid)) {
            frozenPlayers.remove(uuid);
            target.sendMessage(ChatColor.YELLOW + "Tu n'es plus freeze.");
            actor.sendMessage(ChatColor.GREEN + target.getName() + " est maintenant libre.");
        } else {
            frozenPlayers.add(uuid);
            target.sendMessage(ChatColor.RED + "Tu es freeze. Ne bouge plus.");
            actor.sendMessage(ChatColor.GREEN + target.getName() + " a ete freeze.");
        }
    }

    /**
     * Same argument handling as handleTempban, but the target is only kicked and no ban entry is
     * stored.
     */
    private void handleKick(Player actor, String[] args) {
        if (args.length < 1) {
            actor.sendMessage(ChatColor.RED + "Usage: /kick <joueur> [raison]");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            actor.sendMessage(ChatColor.RED + "Joueur introuvable ou hors-ligne.");
            return;
        }

        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : "Aucune raison specifiee";

        kickTarget(actor, target, reason);
    }

    /**
     * A second call for the same moderator replaces the earlier pending target.
     */
    private void askKickReason(Player actor, Player target) {
        pendingKickTargets.put(actor.getUniqueId(), target.getUniqueId());
        actor.sendMessage(ChatColor.YELLOW + "Ecris la raison du kick dans le chat pour " + target.getName() + ".");
        actor.sendMessage(ChatColor.GRAY + "Ton message ne sera pas envoye aux autres joueurs.");
    }

    private void kickTarget(Player actor, Player target, String reason) {
        target.kickPlayer(ChatColor.RED + "Tu as ete kick. Raison: " + reason);
        actor.sendMessage(ChatColor.GREEN + target.getName() + " a ete kick.");
    }

    /**
     * Opens the target's live PlayerInventory, so changes made in the view apply to the target
     * directly; onInventoryClick and onInventoryDrag limit what a moderator can move.
     */
    private void handleInvsee(Player actor, String[] args) {
        if (args.length != 1) {
            actor.sendMessage(ChatColor.RED + "Usage: /invsee <joueur>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            actor.sendMessage(ChatColor.RED + "Joueur introuvable ou hors-ligne.");
            return;
        }
        actor.openInventory(target.getInventory());
        actor.sendMessage(ChatColor.GREEN + "Ouverture de l'inventaire de " + target.getName() + ".");
    }

    /**
     * Freezes only position. Head rotation still goes through, since yaw and pitch are never
     * compared.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!frozenPlayers.contains(player.getUniqueId())) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            // Resetting the destination to the origin undoes the step; for example, a move from x
            // 10.0 to 10.2 is sent back to 10.0.
            event.setTo(from);
        }
    }

    /**
     * Handles right-clicks with a tool held in the main hand while no player is targeted; the
     * freeze, kick and invsee tools need a player and are handled in onPlayerInteractEntity.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!modModePlayers.contains(player.getUniqueId())) {
            return;
        }
        // Les outils du mod ne sont utilisables que depuis la main principale
        // Off-hand events are skipped so one click does not run an action twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // getItem is null when the hand is empty.
        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }

        if (item.getType() == Material.FEATHER) {
            event.setCancelled(true);
            handleFly(player);
        } else if (item.getType() == Material.SNOWBALL) {
            event.setCancelled(true);
            Bukkit.dispatchCommand(player, "supervanish");
        } else if (item.getType() == Material.BARRIER) {
            // The barrier does nothing here because a kick needs a clicked player; cancelling
            // still stops any vanilla use.
            event.setCancelled(true);
        } else if (item.getType() == Material.STRING) {
            // Spectator item: switch to spectator and open the player's inventory
            event.setCancelled(true);
            Bukkit.dispatchCommand(player, "gamemode spectator");
            // Opening the inventory is deferred to a later tick so it happens after the dispatched
            // game-mode change.
            Bukkit.getScheduler().runTask(this, () -> player.openInventory(player.getInventory()));
        } else if (item.getType() == Material.WOODEN_SWORD) {
            // Survival item: switch to survival mode
            event.setCancelled(true);
            Bukkit.dispatchCommand(player, "gamemode survival");
        }
    }

    /**
     * Handles tools used on another player. Clicks on non-player entities and on oneself are
     * ignored.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player actor = event.getPlayer();
        if (!modModePlayers.contains(actor.getUniqueId())) {
            return;
        }
        // Les outils du mod ne sont utilisables que depuis la main principale
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (!(event.getRightClicked() instanceof Player target)) {
            return;
        }
        if (target.getUniqueId().equals(actor.getUniqueId())) {
            return;
        }

        // The event carries no item, so the held stack is read from the main hand, which matches
        // the hand check above.
        ItemStack item = actor.getInventory().getItemInMainHand();
        if (item == null) {
            return;
        }

        if (item.getType() == Material.BLAZE_ROD) {
            event.setCancelled(true);
            toggleFreeze(actor, target);
        } else if (item.getType() == Material.BARRIER) {
            event.setCancelled(true);
            askKickReason(actor, target);
        } else if (item.getType() == Material.SNOWBALL) {
            // Vanish via click on player
            event.setCancelled(true);
            Bukkit.dispatchCommand(actor, "supervanish");
        } else if (item.getType() == Material.NETHER_WART) {
            // Invsee via click on player
            event.setCancelled(true);
            // Dispatching /invsee as the moderator sends the click through onCommand's permission
            // and mode checks.
            Bukkit.dispatchCommand(actor, "invsee " + target.getName());
        }
    }

    /**
     * Runs on an async chat thread. remove both reads and clears the pending entry, so exactly one
     * chat line is used as the reason.
     */
    @EventHandler
    public void onKickReasonChat(AsyncPlayerChatEvent event) {
        Player actor = event.getPlayer();
        UUID targetUuid = pendingKickTargets.remove(actor.getUniqueId());
        if (targetUuid == null) {
            return;
        }

        // Cancelling keeps the reason out of public chat.
        event.setCancelled(true);
        String reason = event.getMessage().isBlank()
                ? "Aucune raison specifiee"
                : event.getMessage();

        // The kick runs on the main thread. Mode and online status are checked again at that
        // point, because either may change between typing and execution.
        Bukkit.getScheduler().runTask(this, () -> {
            if (!modModePlayers.contains(actor.getUniqueId())) {
                actor.sendMessage(ChatColor.RED + "Kick annule: tu n'es plus en mode moderation.");
                return;
            }
            Player target = Bukkit.getPlayer(targetUuid);
            if (target == null) {
                actor.sendMessage(ChatColor.RED + "Kick annule: le joueur n'est plus en ligne.");
                return;
            }
            kickTarget(actor, target, reason);
        });
    }

    /**
     * Moderators cannot place blocks.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (modModePlayers.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Moderators cannot break blocks.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (modModePlayers.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Stops pickups from adding items to a moderator's tool inventory.
     */
    @EventHandler
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (modModePlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Only moderators are filtered. The spectator check comes first so the wooden sword still
     * works in the inventory opened by the string tool.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!modModePlayers.contains(player.getUniqueId())) {
            return;
        }
        // In spectator, clicking the Survival item (wooden sword) switches back to survival
        ItemStack current = event.getCurrentItem();
        if (player.getGameMode() == GameMode.SPECTATOR && current != null && current.getType() == Material.WOODEN_SWORD) {
            event.setCancelled(true);
            Bukkit.dispatchCommand(player, "gamemode survival");
            return;
        }

        // Cancel manipulations in the player's own inventory, and shift-clicks or key swaps that
        // would move an item into it from an opened inventory (e.g. an invsee target)
        Inventory clicked = event.getClickedInventory();
        // Plain clicks in another opened inventory, such as the target's in /invsee, are not
        // cancelled. Clicks in the moderator's own inventory, and shift, number-key and offhand
        // swaps anywhere, are cancelled.
        if (clicked != null && (clicked.equals(player.getInventory()) || event.isShiftClick()
                || event.getClick() == ClickType.NUMBER_KEY || event.getClick() == ClickType.SWAP_OFFHAND)) {
            event.setCancelled(true);
        }
    }

    /**
     * Raw slots below the top inventory's size belong to the opened inventory, and those at or
     * above it belong to the moderator's own. With a top size of 27, a drag that covers raw slot
     * 30 is cancelled as a whole.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!modModePlayers.contains(player.getUniqueId())) {
            return;
        }
        int size = event.getView().getTopInventory().getSize();
        for (Integer slot : event.getRawSlots()) {
            if (slot >= size) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Moderators cannot drop items, so the tool items stay with them.
     */
    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (modModePlayers.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Frozen players are blocked from every command, including this plugin's own, before any
     * parsing.
     */
    @EventHandler
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (frozenPlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Tu es freeze: aucune commande n'est autorisee.");
            return;
        }

        String rawMessage = event.getMessage();
        if (rawMessage == null || rawMessage.isBlank()) {
            return;
        }

        // Normalises the command name: the slash is stripped, the text is split on whitespace and
        // lower-cased, and a namespace prefix is removed, so "/minecraft:gamemode creative" is
        // checked as "gamemode".
        String withoutSlash = rawMessage.startsWith("/") ? rawMessage.substring(1) : rawMessage;
        String[] parts = withoutSlash.split("\\s+");
        if (parts.length == 0) {
            return;
        }

        String command = parts[0].toLowerCase();
        int namespaceIndex = command.indexOf(':');
        // A name ending in ':' keeps its full text, because no name follows the colon.
        if (namespaceIndex >= 0 && namespaceIndex < command.length() - 1) {
            command = command.substring(namespaceIndex + 1);
        }

        // CAS 1 : le joueur est en mode mod → bloquer gm1 et gamemode creative/1
        if (modModePlayers.contains(player.getUniqueId())) {
            boolean isGm1 = command.equals("gm1");
            boolean isGamemodeCreative = command.equals("gamemode")
                    && parts.length >= 2
                    && (parts[1].equalsIgnoreCase("creative") || parts[1].equalsIgnoreCase("1"));
            if (isGm1 || isGamemodeCreative) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Le mode creatif est interdit pendant le mode moderation.");
            }
            // Moderators return here, so the check below only applies to players outside the mode.
            return;
        }

        // CAS 2 : le joueur n'est pas en mod → bloquer les commandes mod pour les grades non op
        if (!canUseModCommand(player)) {
            return;
        }
        if (player.isOp()) {
            return;
        }
        // Same set of names as onCommand's switch, apart from /mod. Blocking them here gives
        // non-op graded players one message before the command runs.
        if (command.equals("fly") || command.equals("tempban") || command.equals("freeze")
                || command.equals("kick") || command.equals("invsee")) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Active d'abord le mode moderation avec /mod.");
        }
    }

    /**
     * Hand swaps are blocked so the tool layout stays put.
     */
    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (modModePlayers.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs on a login thread, which is why the ban map is concurrent. An expired entry is removed
     * lazily, on the next login attempt under that name.
     */
    @EventHandler
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        String key = event.getName().toLowerCase();
        Long expiresAt = tempBansByName.get(key);
        if (expiresAt == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now >= expiresAt) {
            tempBansByName.remove(key);
            return;
        }

        // Integer division truncates: for example, 125,400 ms left gives 125 s, shown as "2m 5s".
        long remainingSeconds = (expiresAt - now) / 1000;
        long minutes = remainingSeconds / 60;
        long seconds = remainingSeconds % 60;
        event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                ChatColor.RED + "Tu es tempban. Temps restant: " + minutes + "m " + seconds + "s."
        );
    }

    /**
     * Restores a quitting moderator silently so their real inventory and state are put back before
     * they leave. The freeze and any pending kick they started are also dropped.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (modModePlayers.contains(player.getUniqueId())) {
            disableModMode(player, true);
        }
        frozenPlayers.remove(player.getUniqueId());
        pendingKickTargets.remove(player.getUniqueId());
    }

    /**
     * Grants the see permissions to ops as they join.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        ensureOpCanSeeVanished(event.getPlayer());
    }

    /**
     * Drops the attachment entry so the map does not keep players who have left.
     */
    @EventHandler
    public void onQuitCleanup(PlayerQuitEvent event) {
        removeOpSeeAttachment(event.getPlayer());
    }

    /**
     * Non-ops and offline players lose the attachment. For ops, one attachment per UUID is reused
     * rather than stacked. Also called for players already online at enable.
     */
    private void ensureOpCanSeeVanished(Player player) {
        // A null, offline or non-op player goes to removeOpSeeAttachment, which ignores null.
        if (player == null || !player.isOnline() || !player.isOp()) {
            removeOpSeeAttachment(player);
            return;
        }

        PermissionAttachment attachment = opSeeAttachments.get(player.getUniqueId());
        if (attachment == null) {
            attachment = player.addAttachment(this);
            opSeeAttachments.put(player.getUniqueId(), attachment);
        }
        // Both nodes are set on every call, so calling again for the same op leaves the result
        // unchanged.
        attachment.setPermission("supervanish.see", true);
        attachment.setPermission("sv.see", true);
    }

    /**
     * Detaches and forgets the player's attachment if they have one; otherwise it does nothing.
     */
    private void removeOpSeeAttachment(Player player) {
        if (player == null) {
            return;
        }
        PermissionAttachment attachment = opSeeAttachments.remove(player.getUniqueId());
        if (attachment != null) {
            player.removeAttachment(attachment);
        }
    }

    /**
     * Saved copy of a player's inventory, armor, offhand item and experience, taken when the mode
     * is enabled and written back when it is disabled.
     */
    private static final class InventorySnapshot {
        private final ItemStack[] contents;
        private final ItemStack[] armor;
        private final ItemStack offHand;
        private final float exp;
        private final int level;

        private InventorySnapshot(ItemStack[] contents, ItemStack[] armor, ItemStack offHand, float exp, int level) {
            this.contents = contents;
            this.armor = armor;
            this.offHand = offHand;
            this.exp = exp;
            this.level = level;
        }

        /**
         * Clones every stack at capture, so later changes to the live stacks do not alter the
         * snapshot.
         */
        private static InventorySnapshot from(Player player) {
            PlayerInventory inventory = player.getInventory();
            return new InventorySnapshot(
                    cloneItems(inventory.getContents()),
                    cloneItems(inventory.getArmorContents()),
                    cloneItem(inventory.getItemInOffHand()),
                    player.getExp(),
                    player.getLevel()
            );
        }

        /**
         * Clears first and then writes clones, so the stored arrays are never handed to the live
         * inventory.
         */
        private void restore(Player player) {
            PlayerInventory inventory = player.getInventory();
            inventory.clear();
            inventory.setContents(cloneItems(contents));
            inventory.setArmorContents(cloneItems(armor));
            inventory.setItemInOffHand(cloneItem(offHand));
            player.setExp(exp);
            player.setLevel(level);
        }

        /**
         * Keeps the array length and null slots, so each item returns to the same slot index.
         */
        private static ItemStack[] cloneItems(ItemStack[] source) {
            ItemStack[] copy = new ItemStack[source.length];
            for (int i = 0; i < source.length; i++) {
                copy[i] = cloneItem(source[i]);
            }
            return copy;
        }

        /**
         * An empty slot stays null instead of being cloned.
         */
        private static ItemStack cloneItem(ItemStack item) {
            return item == null ? null : item.clone();
        }
    }

}
