// Stand-in for the Bukkit API's org.bukkit.block.data.type.Slab (in-memory test server).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Slab extends Waterlogged {
    enum Type { TOP, BOTTOM, DOUBLE }
    Type getType();
    void setType(Type type);
}
