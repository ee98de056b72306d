// Stand-in for the Bukkit API's org.bukkit.util.BoundingBox (in-memory test server).
package org.bukkit.util;

import org.bukkit.block.BlockFace;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox() { }
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) { resize(x1, y1, z1, x2, y2, z2); }

    public static BoundingBox of(Vector a, Vector b) { return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }
    public static BoundingBox of(org.bukkit.Location a, org.bukkit.Location b) { return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }
    public static BoundingBox of(Vector center, double x, double y, double z) { return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z, center.getX() + x, center.getY() + y, center.getZ() + z); }
    public static BoundingBox of(org.bukkit.Location center, double x, double y, double z) { return of(center.toVector(), x, y, z); }
    public static BoundingBox of(org.bukkit.block.Block block) { return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1); }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        return this;
    }
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public Vector getMin() { return new Vector(minX, minY, minZ); }
    public Vector getMax() { return new Vector(maxX, maxY, maxZ); }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getHeight() { return maxY - minY; }
    public double getVolume() { return getWidthX() * getHeight() * getWidthZ(); }
    public double getCenterX() { return minX + getWidthX() / 2; }
    public double getCenterY() { return minY + getHeight() / 2; }
    public double getCenterZ() { return minZ + getWidthZ() / 2; }
    public Vector getCenter() { return new Vector(getCenterX(), getCenterY(), getCenterZ()); }
    public BoundingBox copy(BoundingBox o) { return resize(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public BoundingBox expand(double nx, double ny, double nz, double px, double py, double pz) {
        // Shrinking past zero width makes resize swap the bounds instead of clamping: a box 0..2
        // on X expanded by -2 on both sides gives min 2 and max 0, which resize turns back into
        // 0..2; Bukkit collapses that axis to zero width at the center, 1..1.
        return resize(minX - nx, minY - ny, minZ - nz, maxX + px, maxY + py, maxZ + pz);
    }
    public BoundingBox expand(double x, double y, double z) { return expand(x, y, z, x, y, z); }
    public BoundingBox expand(Vector v) { return expand(v.getX(), v.getY(), v.getZ()); }
    public BoundingBox expand(double e) { return expand(e, e, e); }
    public BoundingBox expand(double dx, double dy, double dz, double e) {
        double nx = dx < 0 ? -dx * e : 0, px = dx > 0 ? dx * e : 0;
        double ny = dy < 0 ? -dy * e : 0, py = dy > 0 ? dy * e : 0;
        double nz = dz < 0 ? -dz * e : 0, pz = dz > 0 ? dz * e : 0;
        return expand(nx, ny, nz, px, py, pz);
    }
    public BoundingBox expand(Vector dir, double e) { return expand(dir.getX(), dir.getY(), dir.getZ(), e); }
    /**
     * Uses the face's raw mod values, so a diagonal face such as NORTH_EAST grows each of its axes
     * by the full e; Bukkit expands along the face's normalized direction, about 0.707 times e per
     * axis.
     */
    public BoundingBox expand(BlockFace face, double e) { return expand(face.getModX(), face.getModY(), face.getModZ(), e); }
    public BoundingBox expandDirectional(double dx, double dy, double dz) { return expand(dx, dy, dz, 1.0); }
    public BoundingBox expandDirectional(Vector v) { return expand(v, 1.0); }
    public BoundingBox union(double x, double y, double z) { return resize(Math.min(minX, x), Math.min(minY, y), Math.min(minZ, z), Math.max(maxX, x), Math.max(maxY, y), Math.max(maxZ, z)); }
    public BoundingBox union(Vector v) { return union(v.getX(), v.getY(), v.getZ()); }
    public BoundingBox union(BoundingBox o) { return resize(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ), Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ)); }
    public BoundingBox intersection(BoundingBox o) {
        if (!overlaps(o)) throw new IllegalArgumentException("no overlap");
        return resize(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ), Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }
    public BoundingBox shift(double x, double y, double z) { return resize(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public BoundingBox shift(Vector v) { return shift(v.getX(), v.getY(), v.getZ()); }
    public BoundingBox shift(org.bukkit.Location l) { return shift(l.getX(), l.getY(), l.getZ()); }
    public boolean overlaps(BoundingBox o) { return overlaps(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean overlaps(Vector a, Vector b) { return overlaps(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()), Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ())); }
    private boolean overlaps(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public boolean contains(Vector v) { return contains(v.getX(), v.getY(), v.getZ()); }
    public boolean contains(BoundingBox o) { return o.minX >= minX && o.maxX <= maxX && o.minY >= minY && o.maxY <= maxY && o.minZ >= minZ && o.maxZ <= maxZ; }

    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        double[] t = {0, maxDistance};
        double[] s = {start.getX(), start.getY(), start.getZ()};
        Vector d = direction.clone();
        // A zero-length direction gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        if (d.lengthSquared() == 0) return null;
        d.normalize();
        double[] dir = {d.getX(), d.getY(), d.getZ()};
        double[] mn = {minX, minY, minZ}, mx = {maxX, maxY, maxZ};
        BlockFace hitFace = null;
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        for (int i = 0; i < 3; i++) {
            if (dir[i] == 0) {
                if (s[i] < mn[i] || s[i] > mx[i]) return null;
                continue;
            }
            double t1 = (mn[i] - s[i]) / dir[i], t2 = (mx[i] - s[i]) / dir[i];
            BlockFace f = dir[i] > 0 ? faces[i][0] : faces[i][1];
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near > t[0]) { t[0] = near; hitFace = f; }
            if (far < t[1]) t[1] = far;
            if (t[0] > t[1]) return null;
        }
        // When the start lies inside the box, t[0] stays 0 and hitFace stays null, so the result
        // is the start point with no face; Bukkit instead reports the exit point and the exit
        // face.
        Vector hit = start.clone().add(d.multiply(t[0]));
        return new RayTraceResult(hit, hitFace);
    }

    @Override public BoundingBox clone() { try { return (BoundingBox) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); } }
    @Override public boolean equals(Object o) {
        if (!(o instanceof BoundingBox)) return false;
        BoundingBox b = (BoundingBox) o;
        return minX == b.minX && minY == b.minY && minZ == b.minZ && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]"; }
}
