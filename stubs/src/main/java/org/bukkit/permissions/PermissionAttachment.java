// Stand-in for the Bukkit API: permission values that one plugin sets on one player.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }
}
