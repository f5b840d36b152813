// Stand-in for the Bukkit API: a fixed number of item slots; an empty slot holds null.
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {
    private final ItemStack[] items;

    public Inventory(int size) {
        items = new ItemStack[size];
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) {
            items[i] = i < contents.length ? contents[i] : null;
        }
    }

    /**
     * Puts the item into the first free slot of the first 36, the storage of a player inventory.
     */
    public void addItem(ItemStack item) {
        for (int i = 0; i < Math.min(36, items.length); i++) {
            if (items[i] == null) {
                items[i] = item;
                return;
            }
        }
    }

    public void clear() {
        Arrays.fill(items, null);
    }
}
