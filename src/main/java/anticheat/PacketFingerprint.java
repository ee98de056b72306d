package anticheat;

import com.alpha.novaac.Main;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;

/**
 * Packet order fingerprint. A vanilla client sends its actions of a tick (swing, attack or
 * interact, block placement, digging) before that tick's movement packet. An action that arrives
 * right after a movement packet, while the next movement packet still comes a full tick later, was
 * sent after the movement packet: the order of a client that injects packets outside its tick.
 * Network bunching cannot fake it, since a delayed movement packet also shortens the gap to the next.
 */
public final class PacketFingerprint {

    /** An action this close behind a movement packet counts as sent after it. */
    private static final long POST_DELAY_MS = 10L;
    /** The next movement packet must come at least this long after the previous one. */
    private static final long MIN_TICK_GAP_MS = 40L;
    private static final long MAX_TICK_GAP_MS = 100L;
    private static final double ALERT_LEVEL = 6.0;

    private enum Action { ANIMATION, INTERACT, PLACE, DIG }

    private final Main main;
    /** Keyed weakly by the player object, so a state goes away with the session that made it. */
    private final Map<Player, OrderState> states = Collections.synchronizedMap(new WeakHashMap<>());

    public PacketFingerprint(Main main) {
        this.main = main;
    }

    public void onFlyingPacket(Player player, long now) {
        if (player == null) return;
        OrderState state = states.computeIfAbsent(player, k -> new OrderState());
        Action post;
        double level;
        synchronized (state) {
            long gap = state.lastFlying > 0L ? now - state.lastFlying : -1L;
            post = state.postAction;
            state.postAction = null;
            state.lastFlying = now;
            if (post == null) {
                state.level = Math.max(0.0, state.level - 0.05);
                return;
            }
            if (gap < MIN_TICK_GAP_MS || gap > MAX_TICK_GAP_MS || lagging(player)) return;
            state.level += 1.0;
            if (state.level < ALERT_LEVEL) return;
            level = state.level;
            state.level = ALERT_LEVEL / 2.0;
        }
        if (main != null) {
            main.sendAlert(player, "PacketOrder", String.format("%s after movement (x%.0f)", post.name().toLowerCase(java.util.Locale.ROOT), level), null);
        }
    }

    public void onAnimationPacket(Player player, long now) {
        onAction(player, now, Action.ANIMATION);
    }

    public void onInteractPacket(Player player, long now) {
        onAction(player, now, Action.INTERACT);
    }

    public void onBlockPlacePacket(Player player, long now) {
        onAction(player, now, Action.PLACE);
    }

    public void onBlockDiggingPacket(Player player, long now) {
        onAction(player, now, Action.DIG);
    }

    private void onAction(Player player, long now, Action action) {
        if (player == null) return;
        OrderState state = states.computeIfAbsent(player, k -> new OrderState());
        synchronized (state) {
            if (state.lastFlying <= 0L) return;
            long sinceFlying = now - state.lastFlying;
            if (sinceFlying >= 0L && sinceFlying < POST_DELAY_MS) {
                if (state.postAction == null) state.postAction = action;
            }
        }
    }

    private boolean lagging(Player player) {
        PlayerData data = main != null ? main.getData(player) : null;
        return data == null || data.isLagSpiking() || data.isTeleportExempt();
    }

    private static final class OrderState {
        long lastFlying;
        Action postAction;
        double level;
    }
}
