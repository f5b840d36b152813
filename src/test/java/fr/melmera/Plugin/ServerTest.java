package fr.melmera.Plugin;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.entity.Player;

import standin.Console;
import standin.Server;

/**
 * Loads the plugin from the test class path into the stand-in server, as a server loads its
 * plugins folder, and drives it with the console's lines.
 */
abstract class ServerTest {
    protected final Server server = new Server();
    private final Console console = new Console(server);
    protected Main plugin;

    protected void start(String... lines) throws Exception {
        plugin = (Main) server.load(getClass().getClassLoader());
        run(lines);
    }

    protected void run(String... lines) {
        for (String line : lines) {
            console.line(line);
        }
    }

    protected Player player(String name) {
        return server.getPlayerExact(name);
    }

    protected boolean shown(String line) {
        return server.log().contains(line);
    }

    protected long count(String line) {
        return server.log().stream().filter(line::equals).count();
    }

    /**
     * The plugin's bans by name; Main reads the clock itself, so tests move expiries instead.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Long> tempBans() throws ReflectiveOperationException {
        Field field = Main.class.getDeclaredField("tempBansByName");
        field.setAccessible(true);
        return (Map<String, Long>) field.get(plugin);
    }
}
