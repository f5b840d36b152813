/*
 * Drives each moderation job of the plugin end to end with scripted console lines and checks what
 * results. Every test calls start, which loads the plugin and then feeds its lines in order. The
 * test then asserts on exact lines of the shared server log through shown and count, on live
 * Player objects fetched by name, or on the plugin's ban map read by reflection. Lines passed to
 * run before start happen while the plugin is not loaded yet. A Player reference taken earlier
 * keeps pointing at that session's object, even after the player quits and someone rejoins under
 * the same name.
 */
package fr.melmera.Plugin;

import static org.bukkit.GameMode.SPECTATOR;
import static org.bukkit.GameMode.SURVIVAL;
import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.IRON_HELMET;
import static org.bukkit.Material.SHIELD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * One test for each job of the plugin, in the order of the jobs list.
 */
class JobsTest extends ServerTest {
    /**
     * getAttachedPermissions merges every attachment into one map, so equality with this map means
     * a player holds exactly these two nodes and nothing else.
     */
    private static final Map<String, Boolean> SEE = Map.of("supervanish.see", true, "sv.see", true);
    /**
     * Common start of the look line for Mod at spawn, in Location's format (world, x y z, yaw);
     * each test appends the invulnerable, permissions and slots parts it expects.
     */
    private static final String MOD_LOOK = "Mod: world 0.0 64.0 0.0 yaw 0.0, SURVIVAL, allow-flight false, flying false, ";

    @Test
    void enableRegistersCommandsAndListenerAndGrantsOnlineOperators() throws Exception {
        // Run before start, so Op is already online when the plugin enables, while Late joins
        // afterwards; both must end with the see nodes.
        run("join Op op");
        start("join Late op");
        // getCommand gives null for a command that is not declared, so a missing one fails here
        // with an exception rather than an assertion.
        for (String command : new String[] {"mod", "fly", "tempban", "freeze", "kick", "invsee"}) {
            assertSame(plugin, plugin.getCommand(command).getExecutor());
        }
        assertEquals(SEE, player("Op").getAttachedPermissions());
        assertEquals(SEE, player("Late").getAttachedPermissions());
    }

    @Test
    void modOnSavesStateAndGivesTheTools() throws Exception {
        // The diamond is given before /mod so that the saved inventory is not empty; Bob joins
        // with no node, so his /mod must be refused.
        start("join Mod grade.modo", "join Bob", "Mod give DIAMOND", "Mod /mod", "Mod look", "Bob /mod");
        // Only the seven tools show in slots 0 to 6, so the diamond in slot 0 must have been taken
        // off while the mode is on.
        assertTrue(shown(MOD_LOOK + "invulnerable true, permissions {grade.modo=true}, slots 0=BLAZE_ROD \"Freeze\" "
                + "1=FEATHER \"Fly\" 2=SNOWBALL \"Vanish\" 3=BARRIER \"Kick\" 4=NETHER_WART \"Invsee\" 5=STRING \"Spectator\" "
                + "6=WOODEN_SWORD \"Survival\""));
        assertTrue(shown("CONSOLE runs: lp user Mod parent add operation"));
        assertTrue(shown("Mod runs: supervanish"));
        assertTrue(shown("[Mod] Mode moderation active."));
        assertTrue(shown("[Bob] Tu n'as pas le grade requis pour utiliser /mod."));
    }

    @Test
    void modOffRestoresEverythingSaved() throws Exception {
        // The armour array runs boots, leggings, chestplate, helmet, so the helmet goes in the
        // last entry and later shows as slot 39, with the off hand as slot 40.
        start("join Mod grade.modo", "Mod give DIAMOND");
        Player mod = player("Mod");
        mod.getInventory().setArmorContents(new ItemStack[] {null, null, null, new ItemStack(IRON_HELMET)});
        mod.getInventory().setItemInOffHand(new ItemStack(SHIELD));
        mod.setExp(0.5f);
        mod.setLevel(7);
        // Changes game mode (string in slot 5), position and flight while the mode is on; the look
        // line after /mod then shows spawn, SURVIVAL and both flight flags false, so all three
        // came back from the save.
        run("Mod /mod", "Mod hold 5", "Mod use", "Mod move 3 70 3", "Mod /fly");
        // Set directly so that a flying state is present when the mode is turned off.
        mod.setFlying(true);
        run("Mod /mod", "Mod look");
        assertTrue(shown(MOD_LOOK + "invulnerable false, permissions {grade.modo=true}, slots 0=DIAMOND 39=IRON_HELMET 40=SHIELD"));
        assertEquals(0.5f, mod.getExp());
        assertEquals(7, mod.getLevel());
        // One supervanish run for turning the mode on and one for turning it off.
        assertEquals(2, count("Mod runs: supervanish"));
        assertTrue(shown("CONSOLE runs: lp user Mod parent remove operation"));
        assertTrue(shown("[Mod] Mode moderation desactive. Inventaire restaure."));
    }

    @Test
    void flyTogglesByCommandAndFeather() throws Exception {
        // Op holds no grade node but is an operator; the later /fly by Mod turns flight on and the
        // feather in slot 1 turns it off, which leaves allow-flight false.
        start("join Op op", "join Mod grade.modo", "Op /fly", "Mod /mod", "Mod /fly", "Mod hold 1", "Mod use");
        assertTrue(shown("[Op] Fly active."));
        assertTrue(shown("[Mod] Fly active."));
        assertTrue(shown("[Mod] Fly desactive."));
        assertFalse(player("Mod").getAllowFlight());
    }

    @Test
    void tempbanKicksAndRefusesTheNameForTenMinutes() throws Exception {
        // BOB differs from Bob only in case, and the test expects that login to be refused too.
        start("join Mod grade.modo", "join Bob", "Mod /mod", "Mod /tempban Bob spam de chat", "join BOB");
        assertTrue(shown("Bob kicked: Tu es tempban 10 minutes. Raison: spam de chat"));
        // Either text is accepted because the clock may move by a millisecond or more between the
        // ban and the refused login.
        assertTrue(server.log().stream().anyMatch(line -> line.matches("BOB refused: Tu es tempban\\. Temps restant: (10m 0s|9m 59s)\\.")));
        assertNull(player("Bob"));
        // Moving every expiry back ten minutes makes each ban already past, since the plugin reads
        // the clock itself.
        tempBans().replaceAll((name, expiresAt) -> expiresAt - 10 * 60 * 1000);
        run("join bob");
        assertNotNull(player("bob"));
    }

    @Test
    void freezeUndoesMovesButNotTurningAndRefusesCommands() throws Exception {
        // The first move changes position and must be undone; the second keeps the position but
        // turns to yaw 90, which must stay; the blaze rod in slot 0 used on Bob unfreezes him
        // before his last move.
        start("join Mod grade.modo", "join Bob", "Mod /mod", "Mod /freeze Bob", "Bob move 5 64 0", "Bob move 0 64 0 90",
                "Bob /spawn", "Mod hold 0", "Mod use Bob", "Bob move 5 64 0");
        assertTrue(shown("[Bob] Tu es freeze. Ne bouge plus."));
        assertTrue(shown("Bob is at world 0.0 64.0 0.0 yaw 0.0"));
        assertTrue(shown("Bob is at world 0.0 64.0 0.0 yaw 90.0"));
        assertTrue(shown("[Bob] Tu es freeze: aucune commande n'est autorisee."));
        // The refused command must not reach the server at all.
        assertFalse(shown("Bob runs: spawn"));
        assertTrue(shown("[Bob] Tu n'es plus freeze."));
        // The last move gives no yaw, and the expected yaw is still 90, the value the frozen turn
        // left.
        assertTrue(shown("Bob is at world 5.0 64.0 0.0 yaw 90.0"));
    }

    @Test
    void kickByCommandAndByBarrierWithTheNextChatLine() throws Exception {
        // Eve is kicked by command with a reason; the barrier in slot 3 used on Bob only asks Mod
        // for a reason.
        start("join Mod grade.modo", "join Bob", "join Eve", "Mod /mod", "Mod /kick Eve triche", "Mod hold 3", "Mod use Bob");
        assertTrue(shown("Eve kicked: Tu as ete kick. Raison: triche"));
        assertTrue(shown("[Mod] Ecris la raison du kick dans le chat pour Bob."));
        // Right after the typed reason Bob is still online; he is kicked only once the server
        // ticks, and the reason line never shows as chat.
        server.type(player("Mod"), "langage");
        assertNotNull(player("Bob"));
        server.tick();
        assertFalse(shown("<Mod> langage"));
        assertTrue(shown("Bob kicked: Tu as ete kick. Raison: langage"));
    }

    @Test
    void invseeOpensTheTargetsLiveInventory() throws Exception {
        // Eve holds modmode.use rather than a grade node and opens Bob with the nether wart in
        // slot 4, while Mod uses the command.
        start("join Mod grade.modo", "join Eve modmode.use", "join Bob", "Mod /mod", "Mod /invsee Bob", "Eve /mod",
                "Eve hold 4", "Eve use Bob");
        // assertSame means the top inventory is Bob's own object, not a copy, so changes show both
        // ways.
        assertSame(player("Bob").getInventory(), player("Mod").getOpenInventory().getTopInventory());
        assertSame(player("Bob").getInventory(), player("Eve").getOpenInventory().getTopInventory());
        assertTrue(shown("[Eve] Ouverture de l'inventaire de Bob."));
    }

    @Test
    void snowballTogglesVanishInTheAirOrOnAPlayer() throws Exception {
        start("join Mod grade.modo", "join Bob", "Mod /mod", "Mod hold 2", "Mod use", "Mod use Bob");
        // One run for /mod, one for the snowball in the air and one for the snowball on Bob.
        assertEquals(3, count("Mod runs: supervanish"));
    }

    @Test
    void stringGoesSpectatorWithTheInventoryAndSwordBackToSurvival() throws Exception {
        // The string in slot 5 switches to spectator and opens the player's own inventory as the
        // top view.
        start("join Mod grade.modo", "Mod /mod", "Mod hold 5", "Mod use");
        Player mod = player("Mod");
        assertEquals(SPECTATOR, mod.getGameMode());
        assertSame(mod.getInventory(), mod.getOpenInventory().getTopInventory());
        // Clicking slot 6, the sword, in that view gives the first SURVIVAL message.
        run("Mod click 6");
        assertEquals(SURVIVAL, mod.getGameMode());
        // The string is still held, so this use goes to spectator again, and the sword then gives
        // the second SURVIVAL message.
        run("Mod use", "Mod hold 6", "Mod use");
        assertEquals(SURVIVAL, mod.getGameMode());
        assertEquals(2, count("[Mod] Game mode: SURVIVAL"));
    }

    @Test
    void modModeBlocksBuildingItemsOwnInventoryAndCreative() throws Exception {
        // Bob's place at the end must not be cancelled, which keeps the BlockPlaceEvent count at
        // one.
        start("join Mod grade.modo", "join Bob", "Mod /mod", "Mod place", "Mod break", "Mod pickup", "Mod drop", "Mod swap",
                "Mod click 10", "Mod /gm1", "Mod /gamemode creative", "Mod /gamemode 1", "Mod /minecraft:gamemode creative",
                "Mod /invsee Bob", "Mod drag 1 2", "Mod drag 2 45", "Mod click 0", "Mod click 0 SHIFT_LEFT",
                "Mod click 0 NUMBER_KEY", "Mod click 0 SWAP_OFFHAND", "Bob place");
        for (String event : new String[] {"BlockPlaceEvent", "BlockBreakEvent", "EntityPickupItemEvent",
                "PlayerDropItemEvent", "PlayerSwapHandItemsEvent", "InventoryDragEvent"}) {
            // The event name is passed as the failure message, so a failing run names the event.
            assertEquals(1, count("(cancelled: " + event + ")"), event);
        }
        // Five clicks are sent, and exactly four must be cancelled; of the two drags, exactly one
        // must be cancelled.
        assertEquals(4, count("(cancelled: InventoryClickEvent)"));
        // Four ways of asking for creative: /gm1, /gamemode creative, /gamemode 1 and the
        // minecraft: prefixed form.
        assertEquals(4, count("[Mod] Le mode creatif est interdit pendant le mode moderation."));
        assertEquals(SURVIVAL, player("Mod").getGameMode());
    }

    @Test
    void gradeHoldersNeedModModeForTheOtherCommands() throws Exception {
        // Mod never turns on /mod, so five commands are refused, and the freeze never applies,
        // which leaves Bob free to move.
        start("join Mod grade.modo", "join Bob", "Mod /fly", "Mod /tempban Bob", "Mod /freeze Bob", "Mod /kick Bob",
                "Mod /invsee Bob", "Bob move 1 64 0");
        assertEquals(5, count("[Mod] Active d'abord le mode moderation avec /mod."));
        assertTrue(shown("Bob is at world 1.0 64.0 0.0 yaw 0.0"));
    }

    @Test
    void joinGrantsOperatorsAndQuitEndsModModeFreezeAndPendingKick() throws Exception {
        start("join Op op", "join Mod grade.modo", "join Bob", "Mod give DIAMOND", "Mod /mod", "Mod /freeze Bob",
                "Mod hold 3", "Mod use Bob");
        Player op = player("Op");
        // Both references are kept before quitting, so the asserts below check the objects that
        // quit rather than the later sessions.
        Player mod = player("Mod");
        assertEquals(SEE, op.getAttachedPermissions());
        // Mod is not an operator and holds only grade.modo, so the see nodes went to the operator
        // alone.
        assertEquals(Map.of("grade.modo", true), mod.getAttachedPermissions());
        // After the quits, Mod and Bob rejoin. Mod's chat must show normally, so the pending
        // barrier kick is gone, and Bob's move must hold, so the freeze ended.
        run("Op quit", "Mod quit", "Bob quit", "join Mod grade.modo", "join Bob", "Mod chat salut", "Bob move 1 64 0");
        assertTrue(op.getAttachedPermissions().isEmpty());
        assertEquals(DIAMOND, mod.getInventory().getItem(0).getType());
        assertFalse(mod.isInvulnerable());
        assertTrue(shown("CONSOLE runs: lp user Mod parent remove operation"));
        // The mode is ended on quit without the chat message sent by the command.
        assertFalse(shown("[Mod] Mode moderation desactive. Inventaire restaure."));
        assertTrue(shown("<Mod> salut"));
        assertTrue(shown("Bob is at world 1.0 64.0 0.0 yaw 0.0"));
    }

    @Test
    void disableRestoresModeratorsAndDropsTheSeePermissions() throws Exception {
        start("join Op op", "Op give DIAMOND", "Op /mod");
        // The plugin is expected to put back the moderator's state and remove the see nodes during
        // shutdown.
        server.shutdown();
        Player op = player("Op");
        assertEquals(DIAMOND, op.getInventory().getItem(0).getType());
        assertFalse(op.isInvulnerable());
        assertTrue(op.getAttachedPermissions().isEmpty());
        assertTrue(shown("CONSOLE runs: lp user Op parent remove operation"));
    }

    @Test
    void theConsoleCannotRunThePlayerCommands() throws Exception {
        // Lines with no player name are run by the console; each of the six commands is refused.
        start("/mod", "/fly", "/tempban Bob", "/freeze Bob", "/kick Bob", "/invsee Bob");
        assertEquals(6, count("[CONSOLE] Cette commande est reservee aux joueurs."));
    }
}
