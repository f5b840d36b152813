// Stand-in for the Bukkit API: static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;

public final class Bukkit {
    private static Server server;

    /**
     * Replaces any server already set, unlike Bukkit, which throws when the server is set a second
     * time.
     */
    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }
}
