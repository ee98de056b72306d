/*
 * Counts moves in which a slightly shrunken player box overlaps block collision shapes, turning a
 * sustained count into buffer growth, an alert and a setback to the move's start. Each exemption
 * path lowers the phase counter and buffer instead of testing. PlayerData carries the state
 * between moves: the phase counter, a named buffer, whether the last destination overlapped, and a
 * trap origin. The trap origin marks where an overlap began, so moving within 3 blocks of it is
 * treated as being stuck rather than passing through blocks.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BoundingBox;

public class NoClipCheck extends AbstractCheck implements Listener {
    /**
     * Squared distance, so the trap radius is 3 blocks.
     */
    private static final double MAX_TRAP_DISTANCE_SQ = 9.0D;
    private final Main plugin;

    public NoClipCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return new String(decryptString(""));
    }

    @Override
    public String getCategory() {
        return new String(decryptString(""));
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;

        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;

        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Location to = event.getTo();
        Location from = event.getFrom();
        // An unchanged location has nothing new to test.
        if (from.equals(to)) return;

        if (PlayerModes.inVehicle(player)) return;
        // Exemptions for legitimate movement
        if (data.isTeleportExempt() || data.isVelocityExempt()) {
            // Every exemption marks the last destination as overlapping. Because a trap origin is
            // only recorded when the previous move did not overlap, an overlap found right after
            // an exemption starts no trap.
            data.decrementPhaseCounter();
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.setNoClipLastToOverlap(true);
            return;
        }

        // Exempt shortly after receiving velocity
        if (data.getTicksSinceVelocity() < 35) {
            data.decrementPhaseCounter();
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.setNoClipLastToOverlap(true);
            return;
        }

        if (CombatExemptions.hasRecentMovementExemption(player)) {
            data.decrementPhaseCounter();
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.setNoClipLastToOverlap(true);
            return;
        }

        // Large position delta in one move: cool down and skip the overlap test.
        double dy = to.getY() - from.getY();
        double dxz = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        // Both limits must be exceeded together. For example, dy 0.1 with dxz 0.6 is skipped,
        // while dy 0.1 with dxz 0.5 is still tested. This path decays the buffer by only 0.4.
        if (Math.abs(dy) > 0.08D && Math.abs(dxz) > 0.55D) {
            data.decrementPhaseCounter();
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.setNoClipLastToOverlap(true);
            return;
        }

        BoundingBox playerBox = player.getBoundingBox();
        // Shrink the box slightly
        BoundingBox hitbox = playerBox.clone().expand(-0.06, -0.06, -0.06);

        // The box coordinates come from the player. The location passed in only supplies the world
        // to read blocks from.
        boolean insideNow = collidesWithBlocks(hitbox, to);
        // No overlap now clears any trap origin. The box shifted by this move's delta is then
        // tested so the next move knows whether an overlap starts fresh. The buffer decays only
        // slightly here, by 0.1.
        if (!insideNow) {
            data.setNoClipTrapOrigin(null);
            BoundingBox nextHitbox = hitbox.clone().shift(
                    to.getX() - from.getX(),
                    to.getY() - from.getY(),
                    to.getZ() - from.getZ()
            );
            data.setNoClipLastToOverlap(collidesWithBlocks(nextHitbox, to));
            data.decrementPhaseCounter();
            data.decrementBuffer(new String(decryptString("")), 0.1);
            return;
        }

        // A trap origin is recorded only for a new overlap with none stored. from is cloned so the
        // stored point does not follow later changes to the event's location.
        if (!data.isNoClipLastToOverlap() && data.getNoClipTrapOrigin() == null) {
            data.setNoClipTrapOrigin(from.clone());
        }
        Location trapOrigin = data.getNoClipTrapOrigin();
        // Still close to where the player first got stuck: treat as trapped, not phasing.
        if (trapOrigin != null && trapOrigin.getWorld() == to.getWorld() && trapOrigin.distanceSquared(to) <= MAX_TRAP_DISTANCE_SQ) {
            data.setNoClipLastToOverlap(true);
            data.decrementPhaseCounter();
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        // Counting runs only outside the trap radius. Once the counter exceeds 6, the buffer gains
        // 1 per move. When the buffer passes 7 an alert fires and the buffer drops back to 2, so
        // roughly six more overlapping moves are needed before the next alert.
        data.setNoClipLastToOverlap(true);
        data.incrementPhaseCounter();

        if (data.getPhaseCounter() > 6) {
            data.incrementBuffer(new String(decryptString("")), 1.0);

            if (data.getBuffer(new String(decryptString(""))) > 7.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), data.getPhaseCounter()), event);

                data.setBuffer(new String(decryptString("")), 2.0);
                // Cancel the movement by teleporting back to the start of this tick.
                event.setTo(from);
            }
        }
    }

    /**
     * Checks if a bounding box collides with any world blocks.
     */
    private boolean collidesWithBlocks(BoundingBox box, Location loc) {
        // floor and ceil widen the range to every block cell the box touches. The inclusive loops
        // scan each of those cells.
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.ceil(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.ceil(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.ceil(box.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location checkLoc = new Location(loc.getWorld(), x, y, z);
                    Block block = checkLoc.getBlock();

                    // Air and excluded materials are never tested.
                    if (block.getType().isAir()) continue;
                    if (isExcludedBlock(block.getType())) continue;

                    try {
                        // Collision boxes are relative to the block's corner, so each is shifted
                        // to world coordinates before testing. The first overlap ends the whole
                        // scan with true.
                        Collection<BoundingBox> boxes = block.getCollisionShape().getBoundingBoxes();
                        if (!boxes.isEmpty()) {
                            boolean collides = false;
                            for (BoundingBox blockBox : boxes) {
                                BoundingBox translated = blockBox.shift(x, y, z);
                                if (box.overlaps(translated)) {
                                    collides = true;
                                    break;
                                }
                            }
                            if (collides) return true;
                        }
                    } catch (Throwable t) {
                        if (block.getType().isSolid() && !isExcludedBlock(block.getType())) {
                            BoundingBox blockBox = new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
                            if (box.overlaps(blockBox)) return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Scaffolding, or any material whose name contains one of four substrings, is ignored by the
     * overlap test.
     */
    private boolean isExcludedBlock(Material block) {
        String name = block.name();
        return block == Material.SCAFFOLDING
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {}

    /**
     * Base64-decodes its argument, then XORs each byte with the 16-byte key, cycling through the
     * key by index.
     */
    private static byte[] decryptString(String encoded) {
        byte[] decoded = Base64.getDecoder().decode(encoded);
        byte[] key = {-107, 67, 35, 89, -117, -123, 120, -114, -18, 127, -20, 66, 12, -98, 111, -62};
        for (int i = 0; i < decoded.length; i++) decoded[i] ^= key[i % key.length];
        return decoded;
    }
}
