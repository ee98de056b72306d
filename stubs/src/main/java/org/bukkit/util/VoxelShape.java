// Stand-in for the Bukkit API's org.bukkit.util.VoxelShape (in-memory test server).
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
    boolean overlaps(BoundingBox other);
}
