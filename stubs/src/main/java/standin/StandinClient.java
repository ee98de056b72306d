// Stand-in host: the game clients of the in-memory server; they answer what the server sends them (pong for ping,
// teleport confirmation plus a position packet for a teleport, window confirmation), queued and flushed in order.
package standin;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;
import java.util.ArrayDeque;
import java.util.Deque;
import standin.packets.PacketHost;

final class StandinClient {
    private final Deque<Object[]> queue = new ArrayDeque<>();

    void install() { PacketHost.setClientSink(this::received); }

    private void received(Object player, Object wrapper) {
        synchronized (queue) { queue.add(new Object[] {player, wrapper}); }
    }

    /** Answers everything received so far (and what those answers cause), on the calling (server) thread. */
    void flush() {
        for (int guard = 0; guard < 10000; guard++) {
            Object[] next;
            synchronized (queue) { next = queue.poll(); }
            if (next == null) return;
            if (!(next[0] instanceof StandinPlayer)) continue;
            StandinPlayer p = (StandinPlayer) next[0];
            if (!p.isOnline()) continue;
            Object w = next[1];
            int ping = PacketHost.pingId(w);
            if (ping != Integer.MIN_VALUE) { PacketHost.pong(p, ping); continue; }
            int tp = PacketHost.teleportId(w);
            if (tp != Integer.MIN_VALUE && w instanceof WrapperPlayServerPlayerPositionAndLook) {
                WrapperPlayServerPlayerPositionAndLook pos = (WrapperPlayServerPlayerPositionAndLook) w;
                org.bukkit.Location cur = p.getLocation();
                int rel = pos.getRelativeMask();
                double x = pos.getX() + ((rel & 0x01) != 0 ? cur.getX() : 0);
                double y = pos.getY() + ((rel & 0x02) != 0 ? cur.getY() : 0);
                double z = pos.getZ() + ((rel & 0x04) != 0 ? cur.getZ() : 0);
                float yaw = pos.getYaw() + ((rel & 0x08) != 0 ? cur.getYaw() : 0);
                float pitch = pos.getPitch() + ((rel & 0x10) != 0 ? cur.getPitch() : 0);
                PacketHost.teleportConfirm(p, tp);
                boolean ground = Host.groundAt(p.getWorld(), x, y, z);
                PacketHost.flying(p, true, true, x, y, z, yaw, pitch, ground);
                p.setLocationRaw(new org.bukkit.Location(p.getWorld(), x, y, z, yaw, pitch));
                p.setOnGroundRaw(ground);
                continue;
            }
            if (w instanceof WrapperPlayServerWindowConfirmation) {
                WrapperPlayServerWindowConfirmation c = (WrapperPlayServerWindowConfirmation) w;
                PacketHost.windowConfirmation(p, c.getWindowId(), c.getActionId(), true);
            }
        }
    }

    void clear() { synchronized (queue) { queue.clear(); } }
}
