package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * MovementProcessor - Handles movement-related events and checks.
 *
 * This processor:
 * - Tracks teleportation and sets up exemptions
 * - Handles firework boosts
 * - Manages elytra gliding events
 * - Handles riptide trident boosts
 * - Tracks item usage and consumption
 * - Tracks Wind Charge use
 * - Resets state on vehicle exit
 */
public class MovementProcessor implements Listener {

    private final Main plugin;

    // ==================== TELEPORT HANDLING ====================

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerData data = plugin.getData(event.getPlayer());
        if (data != null) {
            Location to = event.getTo();
            if (data.consumeInternalSetbackTeleport()) {
                        if (to != null) {
                            data.syncPredictedSetback(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                        }
                        data.applyInternalSetbackSettle();
                        data.setBlockPredictedOffsets(false);
                        return;
            }

            int exemptionTicks = 45; // Default exemption

            // Dynamic exemption based on TeleportCause
            PlayerTeleportEvent.TeleportCause cause = event.getCause();

            if (cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
                exemptionTicks = 55;
            } else if (cause == PlayerTeleportEvent.TeleportCause.PLUGIN || cause == PlayerTeleportEvent.TeleportCause.COMMAND ||
                       cause == PlayerTeleportEvent.TeleportCause.UNKNOWN || cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL ||
                       cause == PlayerTeleportEvent.TeleportCause.END_PORTAL || cause == PlayerTeleportEvent.TeleportCause.SPECTATE) {
                exemptionTicks = 60;
            } else if (cause == PlayerTeleportEvent.TeleportCause.EXIT_BED || cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT) {
                exemptionTicks = 60;
            }

            // Long-distance teleports get a larger exemption
            Location from = event.getFrom();
            if (to != null && from != null) {
                double dx = to.getX() - from.getX();
                double dy = to.getY() - from.getY();
                double dz = to.getZ() - from.getZ();
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dist > 8.0) {
                    exemptionTicks = Math.max(exemptionTicks, 70); // Large jumps get extra exemption
                }
            }

            // Extend exemption when teleporting into air above a non-solid block
            if (to != null) {
                World world = to.getWorld();
                BlockAccess access = BlockAccess.getInstance();
                if (world != null) {
                    int blockX = to.getBlockX();
                    int blockY = to.getBlockY();

                    // Check block below and at destination
                    Material blockBelow = access.getBlock(world, blockX, blockY - 1, to.getBlockZ());
                    Material blockAt = access.getBlock(world, to.getBlockX(), to.getBlockY(), to.getBlockZ());

                    if (blockAt == Material.AIR &&
                        blockBelow != null && !blockBelow.isSolid()) {
                        exemptionTicks = Math.max(exemptionTicks, 55);
                    }
                }
            }

            if (to != null) {
                data.syncPredictedSetback(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                data.actor().clear();
                data.setAirTicks(0);
                data.setGroundTicks(1);
            }

            data.setTeleportExemption(exemptionTicks);
            data.setTeleportSettleTicks(1);

            if (data.getVehicleTicks() > 0 || PlayerModes.inVehicle(event.getPlayer())) {
                data.markVehicleExit();
            }

            data.clearPersistentRollback();
            data.clearPacketCombatHistory();
        }
    }

    // ==================== ITEM INTERACTION ====================

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!event.getAction().name().contains(new String(decryptString("")))) return;

        ItemStack item = event.getItem();
        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);

        // Track item interaction time
        if (item != null && data != null) {
            data.setLastItemUseTime(System.currentTimeMillis());
        }

        // Boost item used while gliding or riding a vehicle
        if (item != null && item.getType().name().contains(new String(decryptString(""))) &&
            data != null && (player.isGliding() || PlayerModes.inVehicle(player))) {

            int exempt;
            int baseExempt = 30; // Base 30 ticks (2s)
            try {
                ItemMeta meta = item.getItemMeta();
                if (meta instanceof FireworkMeta fm) {
                    int power = Math.max(0, Math.min(3, fm.getPower()));
                    baseExempt = 24 + (power * 8);
                }
            } catch (Throwable ignored) {
                // Keep the base exemption if the item meta cannot be read
            }
            exempt = baseExempt;

            data.setVelocityExemption(exempt);
            data.resetSimulationState();
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
        }

        // Wind charge tracking
        if (item != null && item.getType().name().contains(new String(decryptString(""))) && data != null) {
            data.setLastWindChargeTick(data.getTickCount());
        }
    }

    // ==================== ENTITY SPAWN HANDLING ====================

    @EventHandler
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (event.getEntity() instanceof Firework firework) {
            LivingEntity attached = firework.getAttachedTo();

            if (attached instanceof Player player) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    long now = System.currentTimeMillis();
                    data.setLastRealFireworkBoost(now);
                    data.setLastFireworkBoost(now);
                    // Notify FireworkBoostTracker
                    FireworkBoostTracker.getInstance().onFireworkInteraction(player, data);
                }
            }
        }
    }

    // ==================== ELYTRA GLIDING ====================

    @EventHandler
    public void onToggleGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // === ELYTRA GLIDING ANTI-SPAM ===
        // Counts glide toggles within short time windows; toggles near the ground
        // use a more lenient threshold than toggles while airborne.
        long now = System.currentTimeMillis();
        long timeDiff = now - data.getLastGlideToggleTime();
        boolean nearGround = ElytraCheck.isNearGround(player);
        int airTicks = data.getAirTicks();

        boolean midAirSpamContext = airTicks >= 12 || (!nearGround && airTicks >= 6);

        if (!nearGround || airTicks > 8 || midAirSpamContext) {
            if (timeDiff < 450) {
                int count = data.getGlideTogglesCount() + 1;
                data.setGlideTogglesCount(count);
                if (count >= 5) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), count), null);
                    data.setGlideTogglesCount(Math.max(2, count - 3));
                }
            } else if (timeDiff < 1000) {
                int count = data.getGlideTogglesCount() + 1;
                data.setGlideTogglesCount(count);
                if (count >= 8) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), count), null);
                    data.setGlideTogglesCount(3);
                }
            } else {
                data.setGlideTogglesCount(1);
            }
        } else {
            if (timeDiff < 400) {
                data.setGlideTogglesCount(data.getGlideTogglesCount() + 1);
            } else {
                data.setGlideTogglesCount(1);
            }
            if (data.getGlideTogglesCount() >= 10 && timeDiff < 350) {
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), data.getGlideTogglesCount()), null);
                data.setGlideTogglesCount(4);
            }
        }

        data.setLastGlideToggleTime(now);

        if (!event.isGliding()) {
            data.setElytraLandingTime(now);
            data.setLastGlideTime(now);

            // Reset NoFall tracker when Elytra gliding stops
            if (plugin.getNoFallCheck() != null) {
                plugin.getNoFallCheck().resetTracker(player.getUniqueId());
            }
        }

        // Low-altitude glide restart detection
        if (event.isGliding()) {
            if (nearGround && !PlayerModes.isCreativeOrSpectator(player)) {
                if (now - data.getLowAltitudeGlideWindowStart() > 4000L) {
                    data.setLowAltitudeGlideWindowStart(now);
                    data.setLowAltitudeGlideRestarts(1);
                } else {
                    int restarts = data.getLowAltitudeGlideRestarts() + 1;
                    data.setLowAltitudeGlideRestarts(restarts);
                    if (restarts >= 5) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), restarts),
                            null);
                        data.setLowAltitudeGlideRestarts(2);
                        data.setLowAltitudeGlideWindowStart(now);
                    }
                }
            }
        }
    }

    // ==================== RIPTIDE TRIDENT ====================

    @EventHandler
    public void onRiptide(PlayerRiptideEvent event) {
        PlayerData data = plugin.getData(event.getPlayer());
        if (data == null) return;

        // Set exemption window for riptide velocity boost
        data.setLastRiptideTime(System.currentTimeMillis());
        data.setLastRiptideLaunchTick(data.getTickCount());
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setVelocityExemption(35);
    }

    // ==================== ITEM CONSUMPTION ====================

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        // Clear item usage flag when consumption completes
        PlayerData data = plugin.getData(event.getPlayer());
        if (data != null) {
            data.setUsingItem(false);
        }
    }

    // ==================== SCAFFOLD ROTATION CHECK ====================

    /**
     * Check whether the player snapped their yaw toward a block when placing it
     * and then turned back to their original direction shortly after.
     *
     * @param player          the player
     * @param data            player data
     * @param currentYaw      yaw at this tick (after the place)
     * @param event           cancellable event for alerts
     */
    private void checkScaffoldRotation(Player player, PlayerData data,
                                       float currentYaw,
                                         Cancellable event) {
        if (!data.isPendingScaffoldRotationCheck()) return;

        // Wait a bit after the place packet so later yaw packets can arrive.
        long armTime = data.getPendingScaffoldArmTime();
        long elapsed = System.currentTimeMillis() - armTime;
        if (elapsed < 40) return;

        // Window expired
        if (elapsed > 250) {
            data.clearPendingScaffoldRotationCheck();
            return;
        }

        float yawBefore  = data.getPendingScaffoldYawBefore();
        float yawAtPlace = data.getPendingScaffoldYawAtPlace();

        data.clearPendingScaffoldRotationCheck();

        // Sneak-bridge exemption: only skip when ALL sneak-bridge conditions are met
        // (sneaking, near ground, slow horizontal movement, looking downward).
        boolean isSneakBridge = (player.isSneaking() || data.wasSneakingLastTick())
            && data.getLastHorizontalDistance() > 0.12
            && data.getLastHorizontalDistance() <= 0.55
            && data.getAirTicks() < 4
            && player.getLocation().getPitch() > 45.0f;

        if (isSneakBridge) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // How much did the player snap to face the block?
        float snapDiff = yawAtPlace - yawBefore;
        while (snapDiff > 180.0f)  snapDiff -= 360.0f;
        while (snapDiff < -180.0f) snapDiff += 360.0f;
        float absSnap = Math.abs(snapDiff);

        // Did the player correct back toward their original direction after the place?
        float returnDiff = currentYaw - yawBefore;
        while (returnDiff > 180.0f)  returnDiff -= 360.0f;
        while (returnDiff < -180.0f) returnDiff += 360.0f;
        float absReturn = Math.abs(returnDiff);

        // FLAG: large snap toward a different direction AND the player reverted back
        // shortly after.
        if (absSnap > 18.0f && absReturn < 8.0f) {
            data.incrementBuffer(new String(decryptString("")), 2.2);
            if (data.getBuffer(new String(decryptString(""))) > 6.5) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), absSnap, absReturn), event);
                data.setBuffer(new String(decryptString("")), 2.5);
            }
            if (data.getBuffer(new String(decryptString(""))) > 3.5) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
    }

    // ==================== VEHICLE EXIT HANDLING ====================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleExit(VehicleExitEvent event) {
        LivingEntity exited = event.getExited();
        if (!(exited instanceof Player)) return;

        Player player = (Player) exited;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        handleVehicleExit(data);
        data.setRidingVehicle(false);
    }

    // Handles players dismounting a vehicle as reported by EntityDismountEvent.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDismount(EntityDismountEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(event.getDismounted() instanceof Vehicle)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        handleVehicleExit(data);
        data.setRidingVehicle(false);
    }

    private void handleVehicleExit(PlayerData data) {
        data.markVehicleExit();
        data.setLastBoatExitVelocityTick(data.getTickCount());
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.resetSimulationState();
    }
}
