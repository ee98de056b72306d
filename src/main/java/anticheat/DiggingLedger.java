package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Applies the block changes a client predicts on its own (a placed block appears, a finished dig
 * leaves air) to that player's world view at once, before the server's answer arrives; the server's
 * block updates still overwrite them when their transaction is confirmed (MutationTracker).
 * Keeps each player's dig in progress, since a finished dig only counts for the block it started on.
 */
public final class DiggingLedger {

    public enum LedgerAction {
        START_DIGGING, FINISHED_DIGGING, CANCEL_DIGGING
    }

    private static final DiggingLedger INSTANCE = new DiggingLedger();
    private static final int AIR_ID = BlockStatePacker.fromStateText(Material.AIR, null);

    private final Map<UUID, DigStart> digging = new ConcurrentHashMap<>();

    private DiggingLedger() {
    }

    public static DiggingLedger getInstance() {
        return INSTANCE;
    }

    /** The client placed a block with id {@code encoded} at (x, y, z) and shows it already. */
    public void recordPlacement(UUID playerUid, ChunkBlockView view, int x, int y, int z, int encoded) {
        if (playerUid == null || view == null) return;
        view.setDeltaBlock(x, y, z, encoded);
    }

    public void recordDigging(UUID playerUid, ChunkBlockView view, int x, int y, int z, LedgerAction action) {
        if (playerUid == null || view == null || action == null) return;
        switch (action) {
            case START_DIGGING -> {
                // Creative players and blocks without hardness break on the first hit.
                Material current = view.getBlockType(x, y, z);
                Player player = Bukkit.getPlayer(playerUid);
                boolean instant = (player != null && player.getGameMode() == GameMode.CREATIVE)
                        || (current != null && !current.isAir() && current.getHardness() == 0.0f);
                if (instant) {
                    digging.remove(playerUid);
                    view.setDeltaBlock(x, y, z, AIR_ID);
                } else {
                    digging.put(playerUid, new DigStart(view.getWorldUid(), x, y, z));
                }
            }
            case CANCEL_DIGGING -> {
                DigStart start = digging.get(playerUid);
                if (start != null && start.at(view.getWorldUid(), x, y, z)) digging.remove(playerUid, start);
            }
            case FINISHED_DIGGING -> {
                // The client breaks the block locally only when it was digging that very block.
                DigStart start = digging.remove(playerUid);
                if (start != null && start.at(view.getWorldUid(), x, y, z)) view.setDeltaBlock(x, y, z, AIR_ID);
            }
        }
    }

    public void cleanup(UUID playerUid) {
        if (playerUid != null) digging.remove(playerUid);
    }

    private record DigStart(UUID worldUid, int x, int y, int z) {
        boolean at(UUID world, int bx, int by, int bz) {
            return x == bx && y == by && z == bz && (worldUid == null || worldUid.equals(world));
        }
    }
}
