// Stand-in for the Bukkit API: the plugin's tool materials and a few items for players to hold.
package org.bukkit;

public enum Material {
    BLAZE_ROD, FEATHER, SNOWBALL, BARRIER, NETHER_WART, STRING, WOODEN_SWORD, DIRT, DIAMOND, IRON_HELMET, SHIELD
}
