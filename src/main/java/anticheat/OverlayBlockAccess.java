/*
 * Layers a per-instance map of block id overrides over another BlockView. Lookups check the
 * overrides first and otherwise fall back to the base, or to AIR, id 0 or unknown when base is
 * null. setBlockId only adds or replaces overrides; the plain HashMap has no locking.
 */
package anticheat;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public final class OverlayBlockAccess implements BlockView {
   private final BlockView base;
   private final Map<Long, Integer> overlayIds = new HashMap<>();

   public OverlayBlockAccess(BlockView base) {
      this.base = base;
   }

   // Packs the block position into a single long key
   private static long positionKey(int x, int y, int z) {
      // Same bit layout as MutationTracker's position key, but with no world hash mixed in.
      return (long)(x & 67108863) << 38 | (long)(z & 67108863) << 12 | (long)y & 4095L;
   }

   public void setBlockId(int x, int y, int z, int blockId) {
      this.overlayIds.put(positionKey(x, y, z), blockId);
   }

   @Override
   public Material getMaterial(int x, int y, int z) {
      Integer id = this.overlayIds.get(positionKey(x, y, z));
      if (id != null) {
         // An override id that does not decode to a Material reads as AIR rather than null.
         Material mat = BlockAccess.decodeCachedMaterial(id);
         return mat != null ? mat : Material.AIR;
      } else {
         return this.base != null ? this.base.getBlockType(x, y, z) : Material.AIR;
      }
   }

   @Override
   public int getBlockId(int x, int y, int z) {
      Integer id = this.overlayIds.get(positionKey(x, y, z));
      return id != null ? id : (this.base != null ? this.base.getBlockId(x, y, z) : 0);
   }

   @Override
   public boolean isKnown(int x, int y, int z) {
      // A position with an override counts as known even when base is null.
      return this.overlayIds.containsKey(positionKey(x, y, z)) ? true : this.base != null && this.base.isKnown(x, y, z);
   }

   @Override
   public boolean hasKnownData() {
      return !this.overlayIds.isEmpty() || this.base != null && this.base.hasKnownData();
   }
}
