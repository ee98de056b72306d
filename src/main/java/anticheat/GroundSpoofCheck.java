/*
 * Forwards each post-prediction pass to the plugin's ground-spoof handler as a from/to movement
 * pair. The last recorded move frame is used when both of its endpoints exist. Otherwise the
 * destination comes from the tick input: the context's input first, then the player's last tick
 * input, then the live location. The origin is then found by subtracting the client's reported
 * delta from that destination. Name and category are encoded strings run through decryptString.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * GroundSpoof wrapper; passes the last movement to the plugin's ground-spoof
 * handler.
 */
public final class GroundSpoofCheck extends Check {

    public GroundSpoofCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString("0o6DQ2AKFIpvpbw="));
    }

    @Override
    public String category() {
        return new String(decryptString("2JOaU2MLCY4="));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        // Returns without doing anything when there is no player data, plugin or registered
        // ground-spoof handler.
        if (data == null || plugin() == null || plugin().getGroundSpoofCheck() == null) return;
        Player player = player();
        if (player == null || player.getWorld() == null) return;
        MoveFrame f = data.lastMoveFrame();
        if (f != null && f.from != null && f.to != null) {
            plugin().getGroundSpoofCheck().handle(player, data, f.from, f.to);
            return;
        }
        World world = player.getWorld();
        // The context's own input wins over the stored last-tick input, so a fresh packet takes
        // priority over older state.
        PlayerInput input = ctx != null && ctx.input() != null ? ctx.input() : data.lastTickInput();
        Location to = player.getLocation();
        if (input != null) {
            to = new Location(world, input.x(), input.y(), input.z(), input.yaw(), input.pitch());
        }
        // With no context the origin equals the destination, so the handler sees a zero-length
        // move.
        Location from = to.clone();
        if (ctx != null) {
            // Origin is destination minus client delta: to (10, 64, 5) with delta (0.2, -0.08, 0)
            // gives from (9.8, 64.08, 5).
            from = new Location(
                    world,
                    to.getX() - ctx.clientDx(),
                    to.getY() - ctx.clientDy(),
                    to.getZ() - ctx.clientDz(),
                    to.getYaw(),
                    to.getPitch());
        }
        plugin().getGroundSpoofCheck().handle(player, data, from, to);
    }

    /**
     * Base64-decodes the text, XORs each byte with a 16-byte key indexed modulo 16, and returns
     * the decoded array altered in place.
     */
    private static byte[] decryptString(String base64) {
        byte[] encrypted = Base64.getDecoder().decode(base64);
        int length = encrypted.length;
        byte[] key = new byte[16];
        for (int i = 0; i < length; i++) {
            encrypted[i] ^= key[i % key.length];
        }
        return encrypted;
    }
}
