/*
 * Judges reach on attack interactions when a config flag, defaulting to true, allows it. A verdict
 * already stored in PlayerData is used as is. Otherwise one is computed by a ReachEvaluator
 * against the target found by entity id, with the target's data if it is a player and with the
 * protocol profile, and then stored. Unreliable verdicts change nothing. A ray miss grows a buffer
 * and a ray hit drains it, but no alert is raised here.
 */
package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import java.util.Base64;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class ReachCheck2 extends Check {
    /**
     * There is one evaluator per check instance, reused for every attack this player makes.
     */
    private final ReachEvaluator reachJudge = new ReachEvaluator();
    public ReachCheck2(PlayerData data) { super(data); }
    @Override public String name() { return new String(decryptString("b0HyO9g4")); }
    @Override public String category() { return new String(decryptString("ZEfrO9Y0")); }
    @Override public Evidence evidence() { return Evidence.HARD; }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        if (kind != PacketKind.ATTACK) return;
        if (data == null || plugin() == null) return;
        if (!plugin().getConfig().getBoolean(new String(decryptString("d0nlMtI0R09fYuBOuHxnfWRH6zvWNERaWHPnTrR2")), true)) return;
        WrapperPlayClientInteractEntity packet = toInteractPacket(wrapper);
        // Non-attack actions on the same packet kind, and packets that cannot be read, end here.
        if (packet == null || packet.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;
        // A stored verdict skips evaluation entirely, so whatever set it decides this hit's
        // outcome.
        ReachEvaluator.ReachResult verdict = data.lastReachVerdict();
        if (verdict == null) {
            Player p = player();
            if (p == null) return;
            Entity target = findTarget(p, packet.getEntityId());
            if (target == null) return;
            PlayerData targetData = target instanceof Player ? plugin().getData((Player) target) : null;
            ProtocolVersionAdapter.ProtocolProfile version = plugin().getProtocolVersionAdapter() != null ? plugin().getProtocolVersionAdapter().getProfile(p, data) : null;
            verdict = reachJudge.evaluate(p, data, target, targetData, System.currentTimeMillis(), 1.0, version);
            // The fresh verdict is stored so that later readers of lastReachVerdict see the same
            // result.
            data.setLastReachVerdict(verdict);
        }
        if (!verdict.reliable()) return;
        if (!verdict.rayHit()) {
            // A miss by more than 0.15 excess adds 0.6, and a smaller miss adds 0.25; one hit
            // (−0.4) offsets about 1.6 small misses.
            data.incrementBuffer(new String(decryptString("T0HyO9g4")), verdict.excess() > 0.15 ? 0.6 : 0.25);
        } else {
            data.decrementBuffer(new String(decryptString("T0HyO9g4")), 0.4);
        }
        // This is reached only for reliable verdicts, whether they hit or missed.
        data.markPacketHitboxJudged();
    }

    /**
     * Accepts a ready wrapper or a receive event. Building the wrapper from an event may throw,
     * and that is turned into null so the caller returns.
     */
    private WrapperPlayClientInteractEntity toInteractPacket(Object wrapper) {
        if (wrapper instanceof WrapperPlayClientInteractEntity) return (WrapperPlayClientInteractEntity) wrapper;
        if (wrapper instanceof PacketReceiveEvent) {
            PacketReceiveEvent event = (PacketReceiveEvent) wrapper;
            try {
                return new WrapperPlayClientInteractEntity(event);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    private Entity findTarget(Player attacker, int entityId) {
        // A null result, meaning no entity with that id was found, makes the caller skip the hit.
        return EntityUtil.byId(attacker, entityId);
    }

    /**
     * Base64-decodes the argument and XORs each byte in place with this class's repeating 16-byte
     * key.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        key[0] = (byte) 0x07;
        key[1] = (byte) 0x28;
        key[2] = (byte) 0x86;
        key[3] = (byte) 0x59;
        key[4] = (byte) 0xB7;
        key[5] = (byte) 0x40;
        key[6] = (byte) 0x6A;
        key[7] = (byte) 0x3F;
        key[8] = (byte) 0x36;
        key[9] = (byte) 0x12;
        key[10] = (byte) 0x85;
        key[11] = (byte) 0x22;
        key[12] = (byte) 0xD1;
        key[13] = (byte) 0x12;
        key[14] = (byte) 0x02;
        key[15] = (byte) 0x53;
        for (int i = 0; i < len; i++) data[i] ^= key[i % key.length];
        return data;
    }
}
