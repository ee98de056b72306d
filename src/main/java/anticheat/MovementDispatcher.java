package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

/**
 * Entry points for movement checks: stores the latest move frame of a
 * player and dispatches the registered post-prediction checks for the
 * latest tick context. It contains no flag logic itself.
 */
public final class MovementDispatcher {

  // Result of anyPostPredictionCheckEnabled, cached for one second
  private static volatile long lastCheckTime = 0L;
  private static volatile boolean cachedEnabled = false;
  private static final long CACHE_TTL_MS = 1000L;

  private MovementDispatcher() {
  }

  /**
   * Stores one move tick as the player's last move frame. Does nothing
   * when {@code data} is null.
   */
  public static void capture(final PlayerData data,
                             final Location from,
                             final Location to,
                             final Vector rawDelta,
                             final double horizontal,
                             final boolean onGround,
                             final boolean mobile,
                             final double simDeviation,
                             final boolean lowTps,
                             final PlayerMoveEvent ev) {
    if (data == null) return;
    data.setLastMoveFrame(new MoveFrame(from, to, rawDelta,
            horizontal, onGround, mobile, simDeviation, lowTps, ev));
  }

  /**
   * Runs every registered post-prediction check on the latest tick
   * context, unless packet movement is authoritative for this player.
   */
  public static void dispatch(final PlayerData data) {
    if (data == null || data.checks() == null) return;

    final Main plugin = Main.getInstance();
    if (packetMovementAuthoritative(plugin, data)) return;

    final TrafficContext ctx = data.lastTickContext();
    if (ctx == null) return;
    data.checks().dispatchPostPrediction(ctx);
  }

  /**
   * Returns true if at least one post-prediction check is enabled, or
   * when no plugin is given. The result is cached for one second.
   */
  public static boolean anyPostPredictionCheckEnabled(final Main plugin) {
    if (plugin == null) return true;
    final long now = System.currentTimeMillis();
    if (now - lastCheckTime < CACHE_TTL_MS) return cachedEnabled;
    synchronized (MovementDispatcher.class) {
      if (now - lastCheckTime < CACHE_TTL_MS) return cachedEnabled;
      final String[] POST = new String[] {
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
              new String(decryptString("")),
      };
      boolean any = false;
      for (String n : POST) {
        if (plugin.isCheckEnabled(new String(decryptString("")), n)) { any = true; break; }
      }
      if (!any) {
        any = plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) ||
                  plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) ||
                  plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
      }
      cachedEnabled = any;
      lastCheckTime = now;
      return any;
    }
  }

  /**
   * True when the plugin uses PacketEvents and its pipeline flags enable
   * packet movement handling.
   */
  public static boolean packetPipelineMovementActive(final Main plugin) {
    if (plugin == null || !plugin.isUsingPacketEvents()) return false;
    return plugin.pipelineFlags().movement;
  }

  /** True when legacy movement heuristics are enabled, or when no plugin is given. */
  public static boolean legacyMovementHeuristicsEnabled(final Main plugin) {
    return plugin == null || plugin.pipelineFlags().legacyMovementHeuristics;
  }

  /** True when packet movement is active and the player has a check registry. */
  public static boolean packetMovementAuthoritative(final Main plugin, final PlayerData data) {
    return packetPipelineMovementActive(plugin) && data != null && data.checks() != null;
  }

  /**
   * True when the player's check registry contains {@code checkName}.
   */
  public static boolean isolated(final PlayerData data, final String checkName) {
    if (data == null || data.checks() == null) return false;
    return data.checks().has(checkName);
  }

  /**
   * Returns true when a tick context from the last 100 ms exists, its world
   * is known, no domain is unprotected and its deviation is at most 1e-9.
   */
  public static boolean simClean(final PlayerData data) {
    if (data == null) return false;
    if (!data.hasRecentTickContext(100L)) return false;
    final TrafficContext ctx = data.lastTickContext();
    if (ctx == null) return false;
    if (!ctx.worldKnown()) return false;
    if (ctx.unprotectedDomain() != ProtectionDomain.NONE) return false;
    return ctx.deviation() <= 1e-9;
  }

  private static byte[] decryptString(final String s) {
    final byte[] data = Base64.getDecoder().decode(s);
    final int len = data.length;
    // 16-byte XOR key; placeholder value
    final byte[] key = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    for (int i = 0; i < len; i++) data[i] = (byte)(data[i] ^ key[i % 16]);
    return data;
  }

}
