// Stand-in for the Bukkit API: the base of a plugin's main class, handed its name and commands by the server.
package org.bukkit.plugin.java;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;

public abstract class JavaPlugin {
    private Map<String, Command> commands = Map.of();
    private Logger logger;

    public final void init(String name, Map<String, Command> declared) {
        commands = declared;
        logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public Logger getLogger() {
        return logger;
    }
}
