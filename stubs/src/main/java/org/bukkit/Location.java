// Stand-in for the Bukkit API: a position in a world and the way it faces.
package org.bukkit;

public class Location implements Cloneable {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;

    public Location(World world, double x, double y, double z, float yaw) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw);
    }

    /**
     * Prints only world name, coordinates and yaw, unlike Bukkit, whose text names each field and
     * includes pitch.
     */
    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z + " yaw " + yaw;
    }
}
