// Stand-in for the Bukkit API: the chat colours the plugin uses, as section-sign codes.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
