// Stand-in for the Bukkit API: 41 slots, 0-35 storage (0-8 the hotbar), 36-39 armour, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() {
        super(41);
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) {
            setItem(36 + i, armor[i]);
        }
    }

    public ItemStack getItemInOffHand() {
        return getItem(40);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public ItemStack getItemInMainHand() {
        return getItem(heldSlot);
    }

    /**
     * No range check here, unlike Bukkit, which throws IllegalArgumentException outside 0-8.
     */
    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }
}
