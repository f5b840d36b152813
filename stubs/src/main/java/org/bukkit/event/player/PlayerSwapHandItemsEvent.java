// Stand-in for the Bukkit API: a player swaps the items of both hands.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    public PlayerSwapHandItemsEvent(Player player) {
        super(player);
    }
}
