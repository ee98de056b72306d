package anticheat;

import com.alpha.novaac.Main;
import java.util.Objects;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {

    private final Main plugin;

    private void checkInventoryMove(Player player, PlayerData data, Vector actual, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }
        // Moving right after clicking in the player's own inventory (no container open)
        double ownInventoryContext = data.getBuffer(new String(decryptString("")));
        if (ownInventoryContext > 0.0 && !hasContainerOpen(player)) {
            double ownH = Math.hypot(actual.getX(), actual.getZ());
            long sinceClick = data.getLastInventoryClickTime() > 0L
                    ? System.currentTimeMillis() - data.getLastInventoryClickTime() : Long.MAX_VALUE;
            boolean suspiciousOwnMove = sinceClick >= 0L && sinceClick <= 1200L
                    && (ownH > 0.12 || actual.getY() > 0.18)
                    && !data.isVelocityExempt() && !data.isTeleportExempt()
                    && !data.isLagSpiking() && !PlayerCompat.inVehicle(player) && !player.isGliding()
                    && !player.isSwimming()
                    && System.currentTimeMillis() - data.getLastGlideTime() >= 3000L
                    && System.currentTimeMillis() - data.getElytraLandingTime() >= 3000L
                    && System.currentTimeMillis() - data.getLastRealFireworkBoost() >= 4500L
                    && System.currentTimeMillis() - data.getLastFireworkBoost() >= 4500L;
            if (suspiciousOwnMove) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) >= 3.0
                        || data.getBuffer(new String(decryptString(""))) >= 3.0) {
                    String s = new String(decryptString(""));
                    String s1 = new String(decryptString(""));
                    plugin.sendAlert(player, s, String.format(s1, ownH, actual.getY()), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.7);
            }
            data.decrementBuffer(new String(decryptString("")), 0.65);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }

        if (data.getBuffer(new String(decryptString(""))) > 0.0 || isMovementExemptAt(event.getFrom())
                || isMovementExemptAt(event.getTo())) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setInventoryOpen(false);
            return;
        }
        if (!hasContainerOpen(player)) {
            data.setInventoryOpen(false);
            data.decrementBuffer(new String(decryptString("")), 1.2);
            return;
        }
        if (!data.isInventoryOpen()) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }
        if (isSupportedByRecentPlace(player, data, event.getTo())
                || isSupportedByRecentPlace(player, data, event.getFrom())) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setInventoryOpen(false);
            return;
        }
        boolean exempt = data.isMobile() || data.isVelocityExempt() || data.isTeleportExempt()
                || data.isLagSpiking() || PlayerCompat.inVehicle(player) || player.isGliding()
                || System.currentTimeMillis() - data.getLastGlideTime() < 3000L
                || System.currentTimeMillis() - data.getElytraLandingTime() < 3000L
                || System.currentTimeMillis() - data.getLastRealFireworkBoost() < 4500L
                || System.currentTimeMillis() - data.getLastFireworkBoost() < 4500L
                || Objects.equals(PlayerCompat.gameMode(player), GameMode.SPECTATOR)
                || isLiquid(event.getTo()) || isNearLiquid(event.getTo()) || isClimbable(event.getTo());
        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), 0.7);
            return;
        }

        long now = System.currentTimeMillis();
        boolean recentCombatMotion = now - data.getLastDamageTime() < 1800L
                || now - data.getLastVelocityTime() < 1600L
                || data.getTicksSinceVelocity() < 45 || player.getNoDamageTicks() > 0;
        if (recentCombatMotion) {
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        long openTime = now - data.getLastInventoryOpenTime();
        int openTicks = data.getTicksSinceInventoryOpen();
        if (openTime < 150L || openTicks < 3) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        double speed = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        double vertical = Math.abs(actual.getY());
        double pingAllowance = Math.min(0.045, Math.max(0, data.getPing() - 80) * 0.00025);
        double limit = (data.getAirTicks() > 0 ? 0.135 : 0.115) + pingAllowance;
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            limit += 0.018 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }
        long sinceClick = System.currentTimeMillis() - data.getLastInventoryClickTime();
        boolean recentClick = data.getLastInventoryClickTime() > 0L && sinceClick <= 800L;
        boolean sustainedOpen = openTicks > 8 || openTime > 450L;
        boolean horizontalMove = speed > limit && (recentClick || sustainedOpen || speed > 0.15);
        boolean jumpMove = actual.getY() > 0.18 && openTicks > 3 && (recentClick || openTicks > 8);
        boolean airGuiMove = data.getAirTicks() > 3 && speed > Math.max(limit, 0.135) && vertical < 0.35
                && (recentClick || openTicks > 8);
        if (!horizontalMove && !jumpMove && !airGuiMove) {
            data.decrementBuffer(new String(decryptString("")), 0.75);
            return;
        }
        double add = 0.55;
        if (recentClick) {
            add += 0.3;
        }
        if (speed > 0.16) {
            add += 0.4;
        }
        if (speed > 0.24 || jumpMove) {
            add += 0.65;
        }
        if (openTime > 900L) {
            add += 0.3;
        }
        data.incrementBuffer(new String(decryptString("")), add);
        if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
            String tag = jumpMove ? new String(decryptString(""))
                    : airGuiMove ? new String(decryptString(""))
                    : new String(decryptString(""));
            String s = new String(decryptString(""));
            String s1 = new String(decryptString(""));
            plugin.sendAlert(player, s, String.format(s1, tag, speed, actual.getY(), openTicks), event);
            data.setBuffer(new String(decryptString("")), 3.0);
        }
    }

    // True when a real container is open (not the player's own crafting or creative inventory)
    private boolean hasContainerOpen(Player player) {
        if (player == null || player.getOpenInventory() == null) {
            return false;
        }
        InventoryType type = player.getOpenInventory().getTopInventory().getType();
        return type != InventoryType.CRAFTING && type != InventoryType.CREATIVE;
    }

    public void handleScaffoldCheck(Player player, PlayerData data, Vector actual, Location to, PlayerMoveEvent event,
            boolean isMobile) {
        if (data.getPing() > 300 || player.hasPotionEffect(PotionEffectType.LEVITATION) || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.05);
            return;
        }
        // Best available previous position: event, last recorded frame, or reconstructed from motion
        Location fromSafe = null;
        if (event != null && event.getFrom() != null) {
            fromSafe = event.getFrom();
        } else if (data.lastMoveFrame() != null && data.lastMoveFrame().from != null) {
            fromSafe = data.lastMoveFrame().from;
        } else if (to != null && actual != null) {
            fromSafe = to.clone().subtract(actual.getX(), actual.getY(), actual.getZ());
        }
        if (isOnBoat(player, to) || (fromSafe != null && isOnBoat(player, fromSafe))) {
            data.setLastStandingOnBoatTick(data.getTickCount());
            data.resetScaffoldConsecutive();
            data.decrementBuffer(new String(decryptString("")), 1.5);
            return;
        }
        if (isNearComplexBlock(to) || isNearComplexBlock(player.getLocation())) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
        long now = System.currentTimeMillis();
        boolean recentCombatMotion = now - data.getLastDamageTime() < (data.hasOldCombatMechanics() ? 1600L : 1000L)
                || now - data.getLastVelocityTime() < (data.hasOldCombatMechanics() ? 1400L : 900L)
                || now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 700L
                || data.getTicksSinceVelocity() < 12;
        if (recentCombatMotion) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
        }
        long lastPlace = data.getLastBlockPlace();
        if (lastPlace == 0L || now - lastPlace > 1400L) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        long sincePlace = now - lastPlace;
        float currentPitch = player.getLocation().getPitch();
        float currentYaw = player.getLocation().getYaw();
        double horizontalSpeed = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        int consecutive = data.getScaffoldConsecutive();
        boolean isSprinting = player.isSprinting();
        boolean escapeBridging = currentPitch > 58.0F && horizontalSpeed < 0.72
                && data.getPingVariance() < 90.0 && data.getAirTicks() < 18;
        boolean onSolidBelow = data.isClientOnGround()
                || isStandableGround(player.getLocation())
                || isColliding(player.getLocation().clone().add(0.0, -0.5, 0.0));
        Location probeLoc = player.getLocation();
        WorldCache worldCache = data.getWorldCache();
        boolean groundProbeVerdict = GroundProbe.hasSupportBelow(worldCache, probeLoc.getX(), probeLoc.getY(),
                probeLoc.getZ());
        ShadowTelemetry.recordFacadeShadow(new String(decryptString("")), onSolidBelow, groundProbeVerdict);
        // Config switch lets the ground probe replace the legacy ground check
        if (plugin.getConfig().getBoolean(new String(decryptString("")), false)) {
            onSolidBelow = groundProbeVerdict;
        }
        Location lastPlaced = data.getLastBlockLocation();
        boolean placedAtGroundLevel = false;
        if (lastPlaced != null) {
            Location belowLoc = lastPlaced.clone().subtract(0.0, 1.0, 0.0);
            boolean belowSolid = MaterialCodec.getInstance().getBlock(belowLoc).isSolid();
            double playerFeetY = player.getLocation().getY();
            double placedBlockY = lastPlaced.getBlockY();
            boolean blockAtFeetLevel = placedBlockY <= Math.floor(playerFeetY)
                    && placedBlockY >= Math.floor(playerFeetY) - 1.0;
            if (belowSolid && blockAtFeetLevel && consecutive < 5 && horizontalSpeed < 0.35) {
                placedAtGroundLevel = true;
            }
        }
        boolean lookingDown = currentPitch > 48.0F;
        boolean looksBridging = lookingDown && player.isSneaking() && horizontalSpeed < 0.32 && consecutive < 4;
        boolean scaffoldWalkLikely = consecutive >= 2 && sincePlace < 500L && horizontalSpeed > 0.1
                && lastPlaced != null;

        if (onSolidBelow && consecutive < 3 && !lookingDown && horizontalSpeed < 0.28 && !scaffoldWalkLikely) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.setSneakingLastTick(player.isSneaking());
            return;
        }
        if (data.getAirTicks() < 3 && consecutive < 2 && !scaffoldWalkLikely) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.setSneakingLastTick(player.isSneaking());
            return;
        }
        if (placedAtGroundLevel && consecutive < 3 && horizontalSpeed < 0.12 && !scaffoldWalkLikely) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.setSneakingLastTick(player.isSneaking());
            return;
        }
        if (escapeBridging && consecutive < 4 && horizontalSpeed < 0.28 && player.isSneaking()) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.setSneakingLastTick(player.isSneaking());
            return;
        }
        double automationSuspicion = AutomationScore.automationSuspicion(data, now);
        if (automationSuspicion > 1.0) {
            data.incrementBuffer(new String(decryptString("")), (automationSuspicion - 1.0) * 2.0);
        }
        checkBridgeMovement(player, data, actual, currentPitch, currentYaw, horizontalSpeed, sincePlace,
                consecutive, looksBridging, onSolidBelow, isMobile, isSprinting,
                data.getPitchHistory(), data.getYawHistory(), event);
        checkPlacementTiming(player, data, actual, horizontalSpeed, consecutive, onSolidBelow, looksBridging, event);
        checkScaffoldMovement(player, data, actual, currentPitch, horizontalSpeed, consecutive,
                onSolidBelow, isMobile, data.getYawDeltas(), event);
        checkBufferCombo(player, data, consecutive, horizontalSpeed, sincePlace, event);
        checkBridgeEdge(player, data, actual, currentPitch, horizontalSpeed, sincePlace,
                consecutive, lastPlaced, isSprinting, event);
        data.setSneakingLastTick(player.isSneaking());
        data.decrementBuffer(new String(decryptString("")), 0.1);
        data.decrementBuffer(new String(decryptString("")), 0.08);
        data.decrementBuffer(new String(decryptString("")), 0.08);
        data.decrementBuffer(new String(decryptString("")), 0.08);
    }
}
