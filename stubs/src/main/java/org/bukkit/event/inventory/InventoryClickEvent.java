// Stand-in for the Bukkit API: a click on one raw slot of the open view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    /**
     * Takes no slot type or inventory action, unlike Bukkit's constructor, so neither can be read
     * from this event.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
    }

    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getView().convertSlot(rawSlot));
    }
}
