// Stand-in for the Bukkit API: an entity picks up an item.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {
    private final Entity entity;

    public EntityPickupItemEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
