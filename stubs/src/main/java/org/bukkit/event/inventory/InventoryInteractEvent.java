// Stand-in for the Bukkit API: a player acts in their open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends Event implements Cancellable {
    private final InventoryView view;

    protected InventoryInteractEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    public Entity getWhoClicked() {
        return view.getPlayer();
    }
}
