// Stand-in for the Bukkit API's org.bukkit.util.RayTraceResult (in-memory test server).
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/**
 * Unlike Bukkit's class, this stub overrides no equals, hashCode or toString, so two results for
 * the same hit compare unequal.
 */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition) { this(hitPosition, null, null, null); }
    public RayTraceResult(Vector hitPosition, BlockFace face) { this(hitPosition, null, face, null); }
    public RayTraceResult(Vector hitPosition, Block block, BlockFace face) { this(hitPosition, block, face, null); }
    public RayTraceResult(Vector hitPosition, Entity entity) { this(hitPosition, null, null, entity); }
    public RayTraceResult(Vector hitPosition, Entity entity, BlockFace face) { this(hitPosition, null, face, entity); }
    private RayTraceResult(Vector hitPosition, Block block, BlockFace face, Entity entity) {
        this.hitPosition = hitPosition.clone(); this.hitBlock = block; this.hitBlockFace = face; this.hitEntity = entity;
    }
    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }
    public Entity getHitEntity() { return hitEntity; }
}
