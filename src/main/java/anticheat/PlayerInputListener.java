/*
 * Bridges Bukkit's PlayerInputEvent into PlayerData. For each event it reads six key flags from
 * the event's input and passes them to applyDeclaredInput.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInputEvent;

/**
 * Records the movement input declared by non-Bedrock clients into their player data.
 */
public class PlayerInputListener implements Listener {
    private final Main plugin;

    public PlayerInputListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInput(PlayerInputEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);
        // No PlayerData is created here, so players without data are ignored. Bedrock-flagged
        // players never receive these flags.
        if (data == null) return;
        if (data.isBedrockPlayer()) return;

        // Arguments go in the order forward, backward, left, right, sneak, sprint. Reordering them
        // would silently mislabel keys.
        data.applyDeclaredInput(
                event.getInput().isForward(),
                event.getInput().isBackward(),
                event.getInput().isLeft(),
                event.getInput().isRight(),
                event.getInput().isSneak(),
                event.getInput().isSprint()
        );
    }
}
