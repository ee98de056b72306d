/*
 * Grants short-lived exemptions to players involved in a hit dealt with a tagged tool, so callers
 * can skip them for a moment. When a player damages any entity while holding, in either hand, an
 * item whose persistent data has a STRING value under toolKey, the attacker gets a combat
 * deadline; a player victim gets a longer combat deadline plus a movement deadline. Both maps are
 * static, so every instance shares them, and callers read them through the static query methods.
 * Entries are dropped when the player quits, or lazily when a query finds them expired.
 */
package anticheat;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class CombatExemptions implements Listener {

    /**
     * Key that an item's persistent data must hold a STRING under for isPvPTool to accept it;
     * built once in the constructor from two decoded strings.
     */
    private final NamespacedKey toolKey;

    /**
     * Lifetimes added to the hit time; for a hit at t=1000 the attacker is exempt until 1450, the
     * victim until 1700 and the victim's movement until 2800.
     */
    private static final long ATTACKER_EXEMPTION_MS = 450L;
    private static final long VICTIM_EXEMPTION_MS = 700L;
    private static final long MOVEMENT_EXEMPTION_MS = 1800L;

    /**
     * Maps a player's UUID to an absolute expiry time in epoch milliseconds.
     */
    private static final Map<UUID, Long> combatExemptions = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> movementExemptions = new ConcurrentHashMap<>();

    public CombatExemptions(Plugin plugin) {
        this.toolKey = new NamespacedKey(
            new String(
                decryptString("PNzgyMlZB9I=")
            ),
            new String(
                decryptString("OMX/0PlfDw==")
            ));
    }

    /**
     * LOWEST priority runs this before listeners of higher priority on the same hit, and
     * ignoreCancelled skips hits that are already cancelled.
     */
    @EventHandler(
        priority = EventPriority.LOWEST,
        ignoreCancelled = true
    )
    public void onPvPToolDamage (EntityDamageByEntityEvent event) {

        if (! (event.getDamager() instanceof Player attacker)) {
            return;
        }

        // A tagged item in either hand is enough; the hit is ignored only when neither hand holds
        // one.
        if (!isPvPTool(attacker.getInventory().getItemInMainHand())
            && !isPvPTool(attacker.getInventory().getItemInOffHand())) {
            return;
        }

        long now = System.currentTimeMillis();

        // put replaces any earlier deadline, even a longer one: a player made a victim at t=0
        // (exempt until 700) who attacks at t=100 is then exempt only until 550.
        combatExemptions.put(
            attacker.getUniqueId(),
            now + ATTACKER_EXEMPTION_MS
        );

        // Non-player victims get no entry.
        if (event.getEntity() instanceof Player victim) {
            combatExemptions.put(victim.getUniqueId(),
                now + VICTIM_EXEMPTION_MS);
            movementExemptions.put(victim.getUniqueId(),
                now + MOVEMENT_EXEMPTION_MS);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {

        UUID uuid = event.getPlayer().getUniqueId();

        // Clears both maps so the player's deadlines don't carry over to a later session.
        combatExemptions.remove(uuid);
        movementExemptions.remove(uuid);
    }

    public  static boolean hasRecentCombatExemption(
        Player player
    ) {
        return isExempt(combatExemptions,
            player.getUniqueId());
    }

    public static boolean hasRecentMovementExemption(
        Player player
    ) {

        return isExempt(
            movementExemptions,
            player.getUniqueId()
        );
    }

    /**
     * Returns true while the stored deadline has not passed; the comparison is strict, so at
     * exactly expiresAt the player is still exempt.
     */
    private static boolean isExempt(
        Map<UUID, Long> exemptions,
        UUID uuid
    ) {

        Long expiresAt = exemptions.get(uuid);

        if (expiresAt == null) {
            return false;
        }

        if (expiresAt < System.currentTimeMillis()) {
            // The two-argument remove deletes the entry only if it still holds this deadline, so a
            // deadline renewed by a newer hit in between is kept.
            exemptions.remove(uuid,
                expiresAt);
            return false;
        }

        return true;
    }

    /**
     * Accepts an item only if it exists, has meta, and that meta's container holds a STRING under
     * toolKey.
     */
    private boolean isPvPTool(ItemStack item) {

        if (item == null) {
            return false;
        }

        if (!item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();

        return meta != null &&
            meta.getPersistentDataContainer()
                .has(this.toolKey,
                    PersistentDataType.STRING);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String b64) {
        byte[] encrypted = Base64.getDecoder()
            .decode(b64);

        byte[] key = new byte[16];

        byte[] result = new byte[encrypted.length];

        for (int i = 0; i < encrypted.length; i++) {
            result[i] = (byte) (encrypted[i] ^
                key[i % key.length]);
        }

        return result;
    }
}
