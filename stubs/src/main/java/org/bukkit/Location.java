// Stands in for Paper's Location: a world, a position and a view direction; saved to YAML by the world's name.
package org.bukkit;

import java.util.Map;

import org.bspfsystems.yamlconfiguration.serialization.ConfigurationSerializable;

/**
 * No equals or hashCode, so two locations compare by identity, unlike Paper's, which compares
 * world, coordinates and angles.
 */
public class Location implements ConfigurationSerializable {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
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

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public Map<String, Object> serialize() {
        return Map.of("world", world.getName(), "x", x, "y", y, "z", z, "yaw", yaw, "pitch", pitch);
    }

    /** An unknown world reads back as a null world. */
    public static Location deserialize(Map<String, Object> values) {
        return new Location(Bukkit.getWorld((String) values.get("world")), number(values, "x"), number(values, "y"),
                number(values, "z"), (float) number(values, "yaw"), (float) number(values, "pitch"));
    }

    private static double number(Map<String, Object> values, String key) {
        return ((Number) values.get(key)).doubleValue();
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z + " yaw " + yaw + " pitch " + pitch;
    }
}
