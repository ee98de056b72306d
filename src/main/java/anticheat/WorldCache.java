/*
 * Gives checks one world's blocks through BlockView by passing every read to a ChunkBlockView
 * built for the same owner and world. Writes go two ways: updateBlock and removeChunk first change
 * the view's delta layer, then the shared ChunkCache registry keyed by owner and world, so both
 * stay in step. The world id can change at runtime: getBlockType with a World switches it before
 * reading, and setWorldUid also pushes the new id into the view.
 */
package anticheat;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;

public final class WorldCache implements BlockView {
    /**
     * Volatile so a switch made by setWorldUid is seen by any thread that later reads getWorldUid.
     */
    private volatile UUID worldUid;
    private final UUID ownerUid;
    private final ChunkCache registry;
    private final ChunkBlockView layeredWorld;

    public WorldCache(UUID worldUid) {
        // Without an owner, the view and the registry writes are keyed with a null owner.
        this(null, worldUid);
    }

    public WorldCache(UUID ownerUid, UUID worldUid) {
        this.ownerUid = ownerUid;
        this.worldUid = worldUid;
        this.registry = ChunkCache.getInstance();
        this.layeredWorld = new ChunkBlockView(ownerUid, worldUid);
    }

    public ChunkBlockView getLayeredWorld() {
        return layeredWorld;
    }

    @Override
    public Material getMaterial(int x, int y, int z) {
        return getBlockType(x, y, z);
    }

    @Override
    public Material getBlockType(int x, int y, int z) {
        return layeredWorld.getBlockType(x, y, z);
    }

    public Material getBlockType(World world, int x, int y, int z) {
        if(world == null) {
            return Material.AIR;
        }

        UUID worldId = world.getUID();
        // Retargets this cache and its view when a block from another world is requested, so later
        // reads that take only coordinates follow that world.
        if(!worldId.equals(worldUid)) setWorldUid(worldId);
        return layeredWorld.getBlockType(world, x, y, z);
    }

    @Override
    public boolean isSolid(int x, int y, int z) {
        return layeredWorld.isSolid(x, y, z);
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        return layeredWorld.isKnown(x, y, z);
    }

    @Override
    public boolean hasKnownData() {
        return layeredWorld.hasKnownData();
    }

    public boolean isKnownRegion(int minX, int minZ, int maxX, int maxZ) {
        return layeredWorld.isKnownRegion(minX, minZ, maxX, maxZ);
    }

    public boolean isKnownMovement(int fromX, int fromZ, int toX, int toZ) {
        return layeredWorld.isKnownMovement(fromX, fromZ, toX, toZ);
    }

    @Override
    public boolean isLiquid(int x, int y, int z) {
        return layeredWorld.isLiquid(x, y, z);
    }

    @Override
    public int fluidLevel(int x, int y, int z) {
        return layeredWorld.fluidLevel(x, y, z);
    }

    @Override
    public boolean isFluid(int x, int y, int z, boolean lava) {
        return layeredWorld.isFluid(x, y, z, lava);
    }

    @Override
    public boolean isAir(int x, int y, int z) {
        return layeredWorld.isAir(x, y, z);
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return layeredWorld.getBlockId(x, y, z);
    }

    public double[] getCollisionBox(int x, int y, int z) {
        return layeredWorld.getCollisionBox(x, y, z);
    }

    public UUID getWorldUid() {
        return worldUid;
    }

    public void setWorldUid(UUID worldUid) {
        this.worldUid = worldUid;
        layeredWorld.setWorldUid(worldUid);
    }

    public UUID getOwnerUid() {
        return ownerUid;
    }

    public void updateBlock(int x, int y, int z, int globalId) {
        layeredWorld.setDeltaBlock(x, y, z, globalId);
        // The registry write uses the worldUid current at call time, so after a world switch the
        // updates land under the new world.
        registry.updateBlock(ownerUid, worldUid, x, y, z, globalId);
    }

    public void removeChunk(int chunkX, int chunkZ) {
        // Clears the view's delta for the chunk before the registry drops its copy, mirroring the
        // order used in updateBlock.
        layeredWorld.clearChunkDelta(chunkX, chunkZ);
        registry.removeChunk(ownerUid, worldUid, chunkX, chunkZ);
    }

    public double regionKnownRatio(int cx, int cy, int cz, int radius) {
        return layeredWorld.regionKnownRatio(cx, cy, cz, radius);
    }

    public boolean isGhostRisk(int x, int y, int z) {
        return layeredWorld.isGhostRisk(x, y, z);
    }

    /**
     * The body is empty, so a call changes no state.
     */
    public void tickPlayerRegion(int x, int y, int z) {
    }
}
