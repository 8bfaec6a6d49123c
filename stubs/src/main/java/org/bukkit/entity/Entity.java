/* Stand-in for the Paper server API: an entity in a world. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

import java.util.UUID;

public class Entity {
    protected Location location;
    private final UUID uid;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private boolean visibleByDefault = true, glowing, persistent = true, removed;

    public Entity(Location location) { this(location, UUID.randomUUID()); }
    protected Entity(Location location, UUID uid) { this.location = location; this.uid = uid; }

    public UUID getUniqueId() { return uid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isValid() { return !removed; }
    public void remove() { removed = true; location.getWorld().removeEntity(this); }
    /**
     * Always succeeds, even after remove(); Paper returns false for a removed entity.
     */
    public boolean teleport(Location to) { location = to.clone(); return true; }
}
