/*
 * Judges attack packets for reach. It filters out non-attacks, creative mode, exempt, Bedrock,
 * lag-spiking or high-ping attackers, and exempt or lagging player targets. It then looks up a
 * compensated target sample and has ReachEvaluator produce a verdict. Reliable verdicts feed
 * tiered buffers, which raise alerts. Every path that reaches a reliable verdict ends with
 * markPacketReachJudged, so the packet is always recorded as judged, and it is cancelled only when
 * an alert fired and rollback is enabled.
 */
package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import java.util.Base64;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class ReachCheck3 extends Check {

    private final ReachEvaluator evaluator = new ReachEvaluator();

    public ReachCheck3(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString(""));
    }

    @Override
    public String category() {
        return new String(decryptString(""));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object payload) {
        if (kind != PacketKind.ATTACK) {
            return;
        }
        if (data == null || plugin() == null) {
            return;
        }
        // The config switch defaults to true, so a missing key leaves the check enabled.
        if (!plugin().getConfig().getBoolean(new String(decryptString("")), true)) {
            return;
        }
        Player attacker = player();
        if (attacker == null) {
            return;
        }

        WrapperPlayClientInteractEntity interact = asInteractPacket(payload);
        if (interact == null || interact.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            return;
        }
        // Any failure while reading the game mode is treated as a reason to skip, not to judge.
        try {
            if (Objects.equals(PlayerModes.gameMode(attacker), GameMode.CREATIVE)) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }
        if (data.isTeleportExempt() || data.isReachVelocityExempt()) {
            return;
        }
        if (data.isBedrockPlayer()) {
            return;
        }
        if (data.isLagSpiking() || data.getTransactionPing() > 400) {
            return;
        }

        Entity target = findTarget(attacker, interact.getEntityId());
        if (target == null) {
            return;
        }

        PlayerData targetData = target instanceof Player targetPlayer ? plugin().getData(targetPlayer) : null;
        // Since && binds tighter than ||, this is three separate null-guarded tests. Any one of
        // them being true decays the buffer by 1.0.
        if (targetData != null && targetData.isVelocityExempt() || targetData != null && targetData.isTeleportExempt() || targetData != null && targetData.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        // The target is sampled at the last confirmed clock stamp, or at 0 when there is no clock.
        // The latest sample is the fallback, and only a non-null sample is stored on data.
        long useStamp = data.clock() != null ? data.clock().lastConfirmed() : 0L;
        CompensatedEntities.EntitySample sample = data.compensatedEntities().sampleAt(interact.getEntityId(), useStamp);
        if (sample == null) {
            sample = data.compensatedEntities().sampleLatest(interact.getEntityId());
        }
        if (sample != null) {
            data.setLastCompensatedTargetSample(sample);
        }

        // The guard stays at 1.0 unless the backtrack guard finds this ping suspicious, in which
        // case 0.6 is passed to the evaluator.
        double latencyGuard = 1.0;
        if (plugin().getBacktrackLatencyGuard() != null) {
            int ping = data.getTransactionPing();
            if (plugin().getBacktrackLatencyGuard().isSuspicious(attacker.getUniqueId(), ping)) {
                latencyGuard = 0.6;
            }
        }

        ProtocolVersionAdapter.ProtocolProfile profile = plugin().getProtocolVersionAdapter() != null
                ? plugin().getProtocolVersionAdapter().getProfile(attacker, data)
                : null;
        ReachEvaluator.ReachResult verdict = evaluator.evaluate(
                attacker,
                data,
                target,
                targetData,
                System.currentTimeMillis(),
                latencyGuard,
                profile
        );
        data.setLastReachVerdict(verdict);
        if (!verdict.reliable()) {
            return;
        }

        double reachCap = ReachBonus.bonus(attacker);
        // Non-player targets get a single-hit limit. With a bonus of 0, a distance of 4.5 or more
        // alerts immediately and resets a buffer to 0.
        if (!(target instanceof Player)
                && verdict.distance() >= 4.5 + reachCap) {
            plugin().sendAlert(attacker, new String(decryptString("")), String.format(new String(decryptString("")), verdict.distance()), null);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.markPacketReachJudged(plugin().isRollbackEnabled());
            return;
        }

        double dist = verdict.distance();
        // NaN, infinite, or very large distances are not stored with addReachDistance. They only
        // decay buffers and are marked judged without a cancel.
        if (!Double.isFinite(dist) || dist > 7.5 + reachCap) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.markPacketReachJudged(false);
            return;
        }
        data.addReachDistance(dist);
        boolean cancelled = false;

        // Hits in the band [5.0, 6.2] plus the bonus add 1.1 each. Three hits reach 3.3, and a
        // fourth reaches 4.4, which is at least 4.0, so it alerts and returns early.
        if (dist >= 5.0 + reachCap
                && dist <= 6.2 + reachCap) {
            data.incrementBuffer(new String(decryptString("")), 1.1);
            if (data.getBuffer(new String(decryptString("")))
                    >= 4.0) {
                plugin().sendAlert(attacker, new String(decryptString("")), String.format(new String(decryptString("")), dist), null);
                data.setBuffer(new String(decryptString("")), 1.2);
                data.setBuffer(new String(decryptString("")), 0.0);
                cancelled = plugin().isRollbackEnabled();
                data.markPacketReachJudged(cancelled);
                return;
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }

        if (verdict.bufferIncrement() > 0.0) {
            double inc = verdict.bufferIncrement();
            // Example with a bonus of 0 and inc 1.0. At dist 4.1 and ping 200, inc becomes
            // max(1.0, 2.0) = 2.0 and the threshold is 3.0. At ping 320, inc is 0.45 and the
            // threshold is 7.0. At dist 3.3 with excess 0.2, inc is halved, but the dist >= 3.4
            // test below blocks any alert.
            if (dist < 3.45 && verdict.excess() < 0.28) {
                inc *= 0.5;
            }
            int pingSnapshot = data.getPing();
            if (dist >= 4.0 + reachCap && pingSnapshot < 280) {
                inc = Math.max(inc, 2.0);
            }
            if (pingSnapshot >= 300) {
                inc *= 0.45;
            }
            data.incrementBuffer(new String(decryptString("")), inc);
            double needed = dist >= 4.0 + reachCap && pingSnapshot < 280
                    ? 3.0
                    : (pingSnapshot >= 300 ? 7.0 : 5.0);
            // A distance of at least 4.2 plus the bonus, with ping under 250 and excess over 0.45,
            // flags regardless of the buffer level.
            if ((data.getBuffer(new String(decryptString("")))
                    >= needed
                    || (dist >= 4.2 + reachCap && pingSnapshot < 250 && verdict.excess() > 0.45))
                    && dist >= 3.4) {
                data.recordCheckFlag(new String(decryptString("")));
                plugin().sendAlert(attacker, new String(decryptString("")), String.format(new String(decryptString("")), dist), null);
                data.setBuffer(new String(decryptString("")), 1.0);
                cancelled = plugin().isRollbackEnabled();
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.decrementBuffer(new String(decryptString("")), 0.22);
        }
        data.markPacketReachJudged(cancelled);
    }

    private WrapperPlayClientInteractEntity asInteractPacket(Object payload) {
        // Accepts either a ready wrapper or a raw receive event. A RuntimeException while wrapping
        // the event yields null, so the packet is ignored.
        if (payload instanceof WrapperPlayClientInteractEntity direct) {
            return direct;
        }
        if (payload instanceof PacketReceiveEvent event) {
            try {
                return new WrapperPlayClientInteractEntity(event);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    private Entity findTarget(Player attacker, int entityId) {
        return EntityUtil.byId(attacker, entityId);
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{97, -80, -52, 20, 87, 8, -33, -57, -5, 103, 56, -51, 51, -26, 98, 48};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
