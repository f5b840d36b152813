// Stand-in for the Bukkit API: what a player has open, raw slots counting the top inventory first.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final Player player;

    public InventoryView(Inventory top, Inventory bottom, Player player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getInventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }
}
