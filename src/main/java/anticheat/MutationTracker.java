/*
 * Tracks per-player block changes that wait for confirmation under a transaction id, and keeps a
 * separate record of when web blocks recently changed at a position. stageMutation queues a change
 * for a player, and flushStaging asks PingManager for a tagged id and moves the whole queued batch
 * under that id. confirm writes the batch for an id, plus every batch with a lower id, into a
 * ChunkBlockView as delta blocks, then drops them. pendingBlockId shows the latest unconfirmed id
 * for a position, and cleanup drops all of a player's state.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class MutationTracker {
   private static final MutationTracker INSTANCE = new MutationTracker();
   /**
    * Per player, transaction id to the batch flushed under it; entries leave only through confirm
    * or cleanup.
    */
   private final Map<UUID, Map<Integer, List<PendingMutation>>> playerTxMutations = new ConcurrentHashMap<>();
   /**
    * Per player, changes not yet tied to a transaction; each list is guarded by synchronizing on
    * the list itself.
    */
   private final Map<UUID, List<PendingMutation>> stagingByPlayer = new ConcurrentHashMap<>();

   public static MutationTracker getInstance() {
      return INSTANCE;
   }

   public void stageMutation(UUID playerUid, UUID worldUid, int x, int y, int z, int blockId) {
      if (playerUid != null && worldUid != null) {
         // computeIfAbsent creates the list atomically per player, but ArrayList is not
         // thread-safe, so every add happens under the list's lock.
         List<PendingMutation> staging = this.stagingByPlayer.computeIfAbsent(playerUid, k -> new ArrayList<>());
         synchronized (staging) {
            staging.add(new PendingMutation(x, y, z, blockId, worldUid));
         }
      }
   }

   public int flushStaging(Player player, PingManager pingManager) {
      if (player == null || pingManager == null) {
         return -1;
      }

      // sendTagged runs before the staging list is checked, so it is called even when nothing is
      // staged. Returns -1 for a null argument, a -1 id or an empty batch, otherwise the new id.
      int txId = pingManager.sendTagged(player, MessageKind.BlockKind.BLOCK);
      return txId == -1 ? -1 : this.flushStaging(player.getUniqueId(), txId);
   }

   public int flushStaging(UUID playerUid, int txId) {
      // -1 doubles as the failure result, so it is refused as an input id.
      if (playerUid == null || txId == -1) {
         return -1;
      }

      List<PendingMutation> staging = this.stagingByPlayer.get(playerUid);
      if (staging == null) {
         return -1;
      }

      List<PendingMutation> toSend;
      synchronized (staging) {
         if (staging.isEmpty()) {
            return -1;
         }

         // Copy and clear happen under the same lock stageMutation uses, so no add can slip in
         // between them.
         toSend = new ArrayList<>(staging);
         staging.clear();
      }

      // Flushing twice under the same txId would replace the earlier batch for that id.
      this.playerTxMutations.computeIfAbsent(playerUid, k -> new ConcurrentHashMap<>()).put(txId, toSend);
      return txId;
   }

   /**
    * A null world still removes the batch for txId and all lower ids, but applies none of them.
    */
   public void confirm(UUID playerUid, int txId, ChunkBlockView world) {
      if (playerUid == null) {
         return;
      }

      Map<Integer, List<PendingMutation>> playerMap = this.playerTxMutations.get(playerUid);
      if (playerMap == null) {
         return;
      }

      List<PendingMutation> mutations = playerMap.remove(txId);
      if (mutations != null && world != null) {
         for (PendingMutation m : mutations) {
            // Only changes recorded for this view's world are written; the rest are dropped with
            // the batch.
            if (m.worldUid.equals(world.getWorldUid())) {
               world.setDeltaBlock(m.x, m.y, m.z, m.blockId);
            }
         }
      }

      // Older transactions count as confirmed too: apply and drop them
      playerMap.entrySet().removeIf(entry -> {
         // Strictly lower ids only: with batches 3, 5 and 7 pending, confirming 5 applies 5 above,
         // then 3 here, and keeps 7.
         if (entry.getKey() < txId) {
            if (world != null) {
               for (PendingMutation m : entry.getValue()) {
                  if (m.worldUid.equals(world.getWorldUid())) {
                     world.setDeltaBlock(m.x, m.y, m.z, m.blockId);
                  }
               }
            }

            return true;
         }

         return false;
      });
   }

   // Packs the block position into a long and mixes in the world's hash
   private static long positionKey(UUID worldUid, int x, int y, int z) {
      // x and z keep their low 26 bits and y its low 12 bits, placed at bits 38-63, 12-37 and
      // 0-11. For example, x=1, y=64, z=2 gives (1<<38)|(2<<12)|64 = 274877915200.
      long key = (x & 67108863L) << 38 | (z & 67108863L) << 12 | y & 4095L;
      // The int hash is widened to long, multiplied by the constant and XORed in, so the same
      // position in different worlds maps to different keys unless the mixed values collide.
      return key ^ worldUid.hashCode() * -7046029254386353131L;
   }

   /**
    * Position key to the millisecond time of the latest web change noted there.
    */
   private final Map<Long, Long> recentWebChanges = new ConcurrentHashMap<>();
   private static final long WEB_WINDOW_MS = 2000L;
   private static final int WEB_PRUNE_THRESHOLD = 512;

   public void noteWebChange(UUID worldUid, int x, int y, int z) {
      if (worldUid == null) {
         return;
      }

      long now = System.currentTimeMillis();
      // Pruning runs only when more than 512 entries are held, and it removes only those older
      // than 2000 ms, so the map can stay above 512 while every entry is recent.
      if (this.recentWebChanges.size() > WEB_PRUNE_THRESHOLD) {
         this.recentWebChanges.entrySet().removeIf(e -> now - e.getValue() > WEB_WINDOW_MS);
      }

      this.recentWebChanges.put(positionKey(worldUid, x, y, z), now);
   }

   public boolean isRecentWebChange(UUID worldUid, int x, int y, int z, long withinMs) {
      if (worldUid == null) {
         return false;
      }

      Long at = this.recentWebChanges.get(positionKey(worldUid, x, y, z));
      // Tests against the caller's window, not WEB_WINDOW_MS, so an entry older than 2000 ms still
      // matches if it has not been pruned.
      return at != null && System.currentTimeMillis() - at <= withinMs;
   }

   public int pendingBlockId(UUID playerUid, UUID worldUid, int x, int y, int z) {
      if (playerUid == null || worldUid == null) {
         return -1;
      }

      // Later matches overwrite earlier ones, so a staged change beats any transaction batch, and
      // among batches the map's iteration order decides, not the id. -1 means nothing is pending.
      int found = -1;
      Map<Integer, List<PendingMutation>> playerMap = this.playerTxMutations.get(playerUid);
      if (playerMap != null) {
         for (List<PendingMutation> list : playerMap.values()) {
            for (PendingMutation m : list) {
               if (m.x == x && m.y == y && m.z == z && worldUid.equals(m.worldUid)) {
                  found = m.blockId;
               }
            }
         }
      }

      List<PendingMutation> staging = this.stagingByPlayer.get(playerUid);
      if (staging != null) {
         synchronized (staging) {
            for (PendingMutation m : staging) {
               if (m.x == x && m.y == y && m.z == z && worldUid.equals(m.worldUid)) {
                  found = m.blockId;
               }
            }
         }
      }

      return found;
   }

   public void cleanup(UUID playerUid) {
      if (playerUid == null) {
         return;
      }

      // Discards staged and transaction-bound changes without applying them.
      this.playerTxMutations.remove(playerUid);
      this.stagingByPlayer.remove(playerUid);
   }

   public record PendingMutation(int x, int y, int z, int blockId, UUID worldUid) {
   }
}
