/*
 * Gathers a player's movement-related situation into an immutable record: create reads live player
 * state and PlayerData timers against the caller's now, while the climbable, stair/slab and
 * low-TPS flags are passed straight through.
 */
package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public record MovementContext4(
        boolean isGliding,
        boolean recentFirework,
        boolean recentCustomLaunch,
        boolean hasLevitation,
        boolean highSpeedBoost,
        boolean nearClimbable,
        boolean nearStairOrSlab,
        boolean lowTpsMode) {

    public static MovementContext4 create(Player player, PlayerData data, long now,
                                          boolean nearClimbable, boolean nearStairOrSlab,
                                          boolean lowTpsMode) {
        boolean gliding = player.isGliding();
        // now and the stored boost time must share a unit; the firework flag holds while the gap
        // is under 5000 of those units.
        boolean recentFirework = now - data.getLastFireworkBoost() < 5000;
        long lastItemUse = now - data.getLastItemUseTime();
        // An item use within 14000 counts only while the player is airborne, gliding or reports
        // fewer than 120 ticks since velocity.
        boolean recentCustomLaunch = lastItemUse < 14000
                && (data.getAirTicks() > 0 || gliding || data.getTicksSinceVelocity() < 120);
        boolean hasLevitation = player.hasPotionEffect(PotionEffectType.LEVITATION);
        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        Integer trustedSpeed = data.getTrustedPotionEffects().get(PotionEffectType.SPEED);
        // Takes the higher of the live Speed amplifier and the trusted one, with -1 for absent;
        // amplifier 3 is Speed IV, so highSpeedBoost needs level IV or above.
        int speedAmp = Math.max(speed == null ? -1 : speed.getAmplifier(),
                trustedSpeed == null ? -1 : trustedSpeed);
        boolean highSpeedBoost = speedAmp >= 3;
        return new MovementContext4(gliding, recentFirework, recentCustomLaunch, hasLevitation,
                highSpeedBoost, nearClimbable, nearStairOrSlab, lowTpsMode);
    }
}
