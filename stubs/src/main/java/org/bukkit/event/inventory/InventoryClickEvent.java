// Stand-in for the Bukkit API: a click on one raw slot of the open view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getView().convertSlot(rawSlot));
    }
}
