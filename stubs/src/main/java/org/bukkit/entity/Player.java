// Stand-in for the Bukkit API: a player of the stand-in server, who prints each message received.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

public class Player implements Entity, CommandSender {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private InventoryView view;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean invulnerable;
    private float exp;
    private int level;

    public Player(String name, boolean op, Location spawn) {
        this.name = name;
        this.op = op;
        // As an offline-mode server does, so the same name always gets the same UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = spawn;
        // With nothing opened, the top of the view is the 5-slot crafting grid.
        this.view = new InventoryView(new Inventory(5), inventory, this);
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOp() {
        return op;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uuid) == this;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(message));
    }

    public void kickPlayer(String message) {
        Bukkit.getServer().quit(this, message);
    }

    /**
     * A value set on an attachment counts, the latest first; a node set nowhere is granted to
     * operators only.
     */
    public boolean hasPermission(String node) {
        Boolean value = getAttachedPermissions().get(node);
        return value != null ? value : op;
    }

    /**
     * The plugin argument is ignored, unlike Bukkit, where each attachment records the plugin that
     * owns it.
     */
    public PermissionAttachment addAttachment(JavaPlugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        attachments.remove(attachment);
    }

    public Map<String, Boolean> getAttachedPermissions() {
        Map<String, Boolean> permissions = new LinkedHashMap<>();
        attachments.forEach(attachment -> permissions.putAll(attachment.getPermissions()));
        return permissions;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Always succeeds and fires no event, unlike Bukkit, where a teleport fires
     * PlayerTeleportEvent and returns false if it is cancelled.
     */
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * Fires no PlayerGameModeChangeEvent, unlike Bukkit, so no listener can refuse the change.
     */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
    }

    public boolean isFlying() {
        return flying;
    }

    /**
     * Accepts true even when flight is not allowed, unlike Bukkit, which throws in that case.
     */
    public void setFlying(boolean value) {
        flying = value;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean value) {
        invulnerable = value;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float value) {
        exp = value;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        level = value;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, inventory, this);
        return view;
    }
}
