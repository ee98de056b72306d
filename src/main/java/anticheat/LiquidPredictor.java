/*
 * Predicts movement through water or lava for Bedrock players, with one instance per liquid chosen
 * by the constructor flag. The flag selects both the reported domain and the GlidePredictor mode,
 * and the verdict is returned without further adjustment.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class LiquidPredictor implements Check2 {

    private final boolean lava;

    public LiquidPredictor(boolean lava) {
        this.lava = lava;
    }

    @Override
    public MovementDomain domain() {
        return lava ? MovementDomain.LAVA : MovementDomain.WATER;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        return data != null && data.isBedrockPlayer();
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data, Location from, Location to,
            PlayerState before) {
        GlidePredictor.GlideMode mode = lava ? GlidePredictor.GlideMode.LAVA : GlidePredictor.GlideMode.WATER;
        return GlidePredictor.predict(player, data, from, to, before, mode);
    }
}
