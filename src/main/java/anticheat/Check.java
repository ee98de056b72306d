package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;

/**
 * Base class every anti-cheat check extends.
 *
 * Checks declare their bindings via overridden methods:
 *   - onPacket(ctx, kind, wrapper)     — packet notifications
 *   - onPostPrediction(ctx)            — once per movement tick after prediction
 *   - onRotation(ctx)                  — once per rotation tick
 *   - onBlockPlace(ctx, wrapper)       — block placement evaluation
 *   - onBlockBreak(ctx, wrapper)       — block break evaluation
 *
 * Default implementations are no-ops; concrete checks override only
 * the bindings they need.
 *
 * Each Check also exposes:
 *   - {@link #name()}                  — check name
 *   - {@link #category()}              — check category
 *   - {@link #tier()}                  — evidence tier
 */
public abstract class Check {

  protected final PlayerData data;

  protected Check(final PlayerData data) {
    this.data = data;
  }

  public abstract String name();

  public abstract String category();

  public abstract Evidence evidence();

  /** Whether the check is experimental; default false. */
  public boolean experimental() { return false; }

  /**
   * Tier of the check. Default is {@link CheckTier#HEURISTIC}.
   */
  public CheckTier tier() { return CheckTier.HEURISTIC; }

  /** True when this check belongs to the legacy movement heuristic tier. */
  public boolean isLegacyMovementHeuristic() {
    return tier() == CheckTier.LEGACY;
  }

  /**
   * Bukkit Player accessor. Delegates to {@link PlayerData#getPlayer()};
   * null when there is no player data.
   */
  protected Player player() {
    return data == null ? null : data.getPlayer();
  }

  /**
   * Plugin singleton accessor.
   */
  protected Main plugin() {
    return Main.getInstance();
  }

  // ---------------------------------------------------------------------
  // Default no-op packet handlers.
  // ---------------------------------------------------------------------

  /**
   * Packet notification with its kind and packet wrapper.
   */
  public void onPacket(final TrafficContext ctx, final PacketKind kind, final Object wrapper) { }

  public void onPostPrediction(final TrafficContext ctx) { }

  public void onRotation(final TrafficContext ctx) { }

  public void onBlockPlace(final TrafficContext ctx, final Object wrapper) { }

  public void onBlockBreak(final TrafficContext ctx, final Object wrapper) { }
}
