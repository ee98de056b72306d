package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Gliding (elytra) predictor for Bedrock clients. Delegates the
 * prediction to {@link GlidePredictor} in
 * {@link GlidePredictor.GlideMode#GLIDE} mode.
 */
public final class ElytraPredictor implements Check2 {

    @Override
    public MovementDomain domain() {
        return MovementDomain.ELYTRA;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState before) {
        return data != null && data.isBedrockPlayer();
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data, Location from, Location to, PlayerState before) {
        return GlidePredictor.predict(player, data, from, to, before, GlidePredictor.GlideMode.GLIDE);
    }
}
