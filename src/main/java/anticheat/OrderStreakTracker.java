package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;

/**
 * Counts per player how many ticks in a row the action order was not the
 * default one, and, when enforcement is enabled and the streak reaches the
 * configured limit, adds a small amount of uncertainty and raises a buffer.
 *
 * Mechanism:
 *   - The ThreadLocal CURRENT_PLAYER names the player that note() calls
 *     are attributed to.
 *   - note(usedDefaultOrder) resets the streak when usedDefaultOrder is
 *     true; otherwise it increments the streak.
 *
 * Config: the streak limit (default 8, clamped to 3..40) and an
 * enforcement switch (default false).
 */
public final class OrderStreakTracker {

  /** Player the current note() calls are attributed to. */
  public static final ThreadLocal<UUID> CURRENT_PLAYER = new ThreadLocal<>();

  private static final Map<UUID, AtomicInteger> streaks = new ConcurrentHashMap<>();

  private static volatile int streakLimitValue = 8;
  private static volatile boolean enforceEnabled = false;

  private OrderStreakTracker() { }

  public static void configure(final Main plugin) {
    if (plugin == null) return;
    streakLimitValue = Math.max(3, Math.min(40,
            plugin.getConfig().getInt(new String(decryptString("3+HMvj1bpQxEtPU3RLEfSsGn2r8wXaQPQbr1N0+jFU6C+sG/MVm9D0uy9DJZ")), 8)));
    enforceEnabled = plugin.getConfig().getBoolean(new String(decryptString("3+HMvj1bpQxEtPU3RLEfSsGn2r8wXaQPQbr1N0+jFU6C7NurO0q1Rw==")), false);
  }

  /**
   * @param usedDefaultOrder true when the action queue chose the default
   *                         order for this tick; false otherwise.
   */
  public static void note(final boolean usedDefaultOrder) {
    final UUID id = CURRENT_PLAYER.get();
    if (id == null) return;

    if (usedDefaultOrder) {
      final AtomicInteger counter = streaks.get(id);
      if (counter != null) counter.set(0);
      return;
    }

    final AtomicInteger counter = streaks.computeIfAbsent(id, k -> new AtomicInteger());
    final int current = counter.incrementAndGet();

    if (!enforceEnabled || current < streakLimitValue) return;

    // Enforcement path: add uncertainty and raise the buffer (capped at 10).
    final Main plugin = Main.getInstance();
    if (plugin == null) return;

    PlayerData data = null;
    try {
      final Player player = plugin.getServer().getPlayer(id);
      if (player != null) data = plugin.getData(player);
    } catch (Throwable ignored) { }
    if (data == null) return;

    data.uncertainty().addHorizontal(0.03, new String(decryptString("zObZoT1Lv01J9vYpSacE")));
    data.uncertainty().addVertical(0.02, new String(decryptString("zObZoT1Lv01J9vYpSacE")));
    data.setBuffer(new String(decryptString("7ObZoT1Lv01JlOs/SLAwRMPl16w3Uw==")),
            Math.min(10.0, data.getBuffer(new String(decryptString("7ObZoT1Lv01JlOs/SLAwRMPl16w3Uw=="))) + 1.0));
  }

  /** Drops the streak of a departed player. */
  public static void clear(final UUID id) {
    if (id != null) streaks.remove(id);
  }

  public static int streakLimit() { return streakLimitValue; }
  public static boolean enforceEnabled() { return enforceEnabled; }
  private static byte[] decryptString(final String s) {
    final byte[] data = Base64.getDecoder().decode(s);
    final int len = data.length;
    // 16-byte XOR key; placeholder value
    final byte[] key = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    for (int i = 0; i < len; i++) data[i] = (byte)(data[i] ^ key[i % 16]);
    return data;
  }

}
