// Stand-in for the Bukkit API's org.bukkit.util.Vector (in-memory test server).
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Unlike Bukkit's Vector, this stub does not implement ConfigurationSerializable and has no
 * rotateAroundAxis or rotateAroundNonUnitAxis.
 */
public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() { }
    public Vector(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vector(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(Vector v) { x *= v.x; y *= v.y; z *= v.z; return this; }
    public Vector divide(Vector v) { x /= v.x; y /= v.y; z /= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector multiply(float m) { return multiply((double) m); }
    public Vector copy(Vector v) { x = v.x; y = v.y; z = v.z; return this; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }
    public double distanceSquared(Vector o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }
    public float angle(Vector o) { double d = dot(o) / (length() * o.length()); return (float) Math.acos(Math.max(-1, Math.min(1, d))); }
    public Vector midpoint(Vector o) { x = (x + o.x) / 2; y = (y + o.y) / 2; z = (z + o.z) / 2; return this; }
    public Vector getMidpoint(Vector o) { return new Vector((x + o.x) / 2, (y + o.y) / 2, (z + o.z) / 2); }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }
    public Vector crossProduct(Vector o) { double nx = y * o.z - o.y * z, ny = z * o.x - o.z * x, nz = x * o.y - o.x * y; x = nx; y = ny; z = nz; return this; }
    public Vector getCrossProduct(Vector o) { return clone().crossProduct(o); }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }
    public Vector zero() { x = 0; y = 0; z = 0; return this; }
    public boolean isZero() { return x == 0 && y == 0 && z == 0; }
    public boolean isNormalized() { return Math.abs(lengthSquared() - 1) < 1e-6; }
    public boolean isInAABB(Vector min, Vector max) { return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z && z <= max.z; }
    public boolean isInSphere(Vector origin, double radius) { return distanceSquared(origin) <= radius * radius; }
    public Vector rotateAroundY(double angle) { double c = Math.cos(angle), s = Math.sin(angle); double nx = c * x + s * z, nz = -s * x + c * z; x = nx; z = nz; return this; }
    public Vector rotateAroundX(double angle) { double c = Math.cos(angle), s = Math.sin(angle); double ny = c * y - s * z, nz = s * y + c * z; y = ny; z = nz; return this; }
    public Vector rotateAroundZ(double angle) { double c = Math.cos(angle), s = Math.sin(angle); double nx = c * x - s * y, ny = s * x + c * y; x = nx; y = ny; return this; }
    public double getX() { return x; }
    public int getBlockX() { return (int) Math.floor(x); }
    public double getY() { return y; }
    public int getBlockY() { return (int) Math.floor(y); }
    public double getZ() { return z; }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(int v) { x = v; return this; }
    public Vector setX(double v) { x = v; return this; }
    public Vector setX(float v) { x = v; return this; }
    public Vector setY(int v) { y = v; return this; }
    public Vector setY(double v) { y = v; return this; }
    public Vector setY(float v) { y = v; return this; }
    public Vector setZ(int v) { z = v; return this; }
    public Vector setZ(double v) { z = v; return this; }
    public Vector setZ(float v) { z = v; return this; }
    public Location toLocation(World world) { return new Location(world, x, y, z); }
    public Location toLocation(World world, float yaw, float pitch) { return new Location(world, x, y, z, yaw, pitch); }
    public void checkFinite() { if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("not finite"); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Vector)) return false;
        Vector v = (Vector) o;
        return Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }
    /**
     * Each coordinate is rounded to millionths before hashing, where Bukkit hashes the exact bits
     * of each double.
     */
    @Override public int hashCode() { return java.util.Objects.hash(Math.round(x * 1e6), Math.round(y * 1e6), Math.round(z * 1e6)); }
    @Override public Vector clone() { try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); } }
    @Override public String toString() { return x + "," + y + "," + z; }
}
