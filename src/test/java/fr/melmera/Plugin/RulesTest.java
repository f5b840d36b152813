/*
 * Covers the permission checks, argument checks and error paths that the jobs depend on, using the
 * same harness of scripted console lines and log asserts. Some tests fire events directly through
 * server.fire to reach cases that no console line produces, such as off-hand interactions.
 */
package fr.melmera.Plugin;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.FEATHER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/**
 * The checks and error paths that the jobs rest on.
 */
class RulesTest extends ServerTest {

    @Test
    void gradeIsModmodeUseOrAListedGradeOnly() throws Exception {
        // modmode.use and grade.fonda are accepted; grade.vip is refused, with one message for
        // /mod and another for /fly.
        start("join Use modmode.use", "join Fonda grade.fonda", "join Vip grade.vip", "Use /mod", "Fonda /mod", "Vip /mod",
                "Vip /fly");
        assertTrue(shown("[Use] Mode moderation active."));
        assertTrue(shown("[Fonda] Mode moderation active."));
        assertTrue(shown("[Vip] Tu n'as pas le grade requis pour utiliser /mod."));
        assertTrue(shown("[Vip] Tu n'as pas le grade requis."));
    }

    @Test
    void wrongArgumentsGetTheUsageAndUnknownPlayersAreNamed() throws Exception {
        // Each usage case has a missing argument or, for /freeze Bob now, an extra one; the four
        // Nobody lookups each give the same not-found message.
        start("join Mod grade.modo", "join Bob", "Mod /mod", "Mod /tempban", "Mod /freeze Bob now", "Mod /kick",
                "Mod /invsee", "Mod /freeze Nobody", "Mod /kick Nobody", "Mod /tempban Nobody", "Mod /invsee Nobody");
        assertTrue(shown("[Mod] Usage: /tempban <joueur> [raison]"));
        assertTrue(shown("[Mod] Usage: /freeze <joueur>"));
        assertTrue(shown("[Mod] Usage: /kick <joueur> [raison]"));
        assertTrue(shown("[Mod] Usage: /invsee <joueur>"));
        assertEquals(4, count("[Mod] Joueur introuvable ou hors-ligne."));
        // The extra argument keeps the freeze from applying at all.
        assertFalse(shown("[Bob] Tu es freeze. Ne bouge plus."));
    }

    @Test
    void barrierKickIsCancelledWhenEitherSideLeftAndABlankReasonIsDefault() throws Exception {
        // The first reason is typed and Mod then turns the mode off and on before the kick; the
        // test expects that kick to be dropped with the moderation message, even though the mode
        // is on again.
        start("join Mod grade.modo", "join Bob", "Mod /mod", "Mod hold 3", "Mod use Bob");
        server.type(player("Mod"), "triche");
        run("Mod /mod", "Mod /mod", "Mod hold 3", "Mod use Bob");
        assertTrue(shown("[Mod] Kick annule: tu n'es plus en mode moderation."));
        server.type(player("Mod"), "triche");
        // Bob quits and rejoins before the second reason, so the offline message is expected. The
        // chat line of two spaces counts as blank and gives the default reason, and /kick Eve with
        // no reason gives it too.
        run("Bob quit", "join Bob", "Mod use Bob", "Mod chat  ", "join Eve", "Mod /kick Eve");
        assertTrue(shown("[Mod] Kick annule: le joueur n'est plus en ligne."));
        assertTrue(shown("Bob kicked: Tu as ete kick. Raison: Aucune raison specifiee"));
        assertTrue(shown("Eve kicked: Tu as ete kick. Raison: Aucune raison specifiee"));
    }

    @Test
    void tempbanShowsTheTimeLeftInMinutesAndSeconds() throws Exception {
        start("join Mod grade.modo", "join Bob", "Mod /mod", "Mod /tempban Bob");
        assertTrue(shown("Bob kicked: Tu es tempban 10 minutes. Raison: Aucune raison specifiee"));
        // Leaves 125900 ms before expiry; whole seconds give 125 s, which is 2m 5s, and the extra
        // 900 ms absorb the time that passes before the login.
        tempBans().replaceAll((name, expiresAt) -> expiresAt - 600_000 + 125_900);
        run("join Bob");
        assertTrue(shown("Bob refused: Tu es tempban. Temps restant: 2m 5s."));
    }

    @Test
    void modOffRestoresCopiesNotTheItemsHeldBefore() throws Exception {
        start("join Mod grade.modo", "Mod give DIAMOND");
        Player mod = player("Mod");
        // The stack held before /mod is kept and renamed while the mode is on; the restored slot
        // must not show the new name, so the save did not keep this object.
        ItemStack before = mod.getInventory().getItem(0);
        run("Mod /mod");
        ItemMeta renamed = before.getItemMeta();
        renamed.setDisplayName("Changed");
        before.setItemMeta(renamed);
        run("Mod /mod");
        ItemStack restored = mod.getInventory().getItem(0);
        assertEquals(DIAMOND, restored.getType());
        assertNull(restored.getItemMeta().getDisplayName());
    }

    @Test
    void toolsOnOneselfOrFromTheOffHandDoNothing() throws Exception {
        // Mod uses the blaze rod on himself, which must not freeze him.
        start("join Mod grade.modo", "join Bob", "Mod /mod", "Mod hold 0", "Mod use Mod");
        Player mod = player("Mod");
        // Off-hand events must pass untouched. Bob's later move shows he was not frozen, and the
        // single Fly active line shows the feather in the off hand did not toggle flight.
        assertFalse(server.fire(new PlayerInteractEvent(mod, Action.RIGHT_CLICK_AIR, new ItemStack(FEATHER), EquipmentSlot.OFF_HAND)).isCancelled());
        assertFalse(server.fire(new PlayerInteractEntityEvent(mod, player("Bob"), EquipmentSlot.OFF_HAND)).isCancelled());
        run("Bob move 1 64 0", "Mod /fly");
        assertTrue(shown("Bob is at world 1.0 64.0 0.0 yaw 0.0"));
        assertEquals(1, count("[Mod] Fly active."));
    }
}
