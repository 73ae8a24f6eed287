/* Stand-in for Bukkit's Vector: a point, and whether it lies in a sphere. */
package org.bukkit.util;

public class Vector {

    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isInSphere(Vector origin, double radius) {
        double dx = x - origin.x, dy = y - origin.y, dz = z - origin.z;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}
