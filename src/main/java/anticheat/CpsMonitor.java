/*
 * Lets each staff member watch one player and shows that player's live CPS, peak CPS and ping on
 * the staff member's action bar from a repeating task. toggle and disable edit the staff-to-target
 * map, start and stop own the task, and tick walks the map on every run, dropping entries whose
 * staff or target has gone offline. stop also empties the map.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** Action bar CPS readout of a watched player for staff. */
public final class CpsMonitor {
    private final Main plugin;
    /**
     * Keyed by staff UUID with the watched target as the value, so one staff member watches at
     * most one target and a new toggle replaces the old one.
     */
    private final Map<UUID, UUID> watchers = new ConcurrentHashMap<>();
    /**
     * Opaque handle from EntityTeleporter.runTimer, null while no task is scheduled.
     */
    private Object taskId;

    public CpsMonitor(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancelling first means a repeated start leaves a single running timer instead of two
        // ticking the same map.
        if (taskId != null)
            EntityTeleporter.cancel(taskId);
        taskId = EntityTeleporter.runTimer(plugin, this::tick, 5L, 5L);
    }

    public void stop() {
        if (taskId != null) {
            EntityTeleporter.cancel(taskId);
            taskId = null;
        }
        watchers.clear();
    }

    public boolean toggle(Player staff, Player target) {
        UUID staffId = staff.getUniqueId();
        UUID targetId = target.getUniqueId();
        UUID current = watchers.get(staffId);
        // Toggling the same target again turns monitoring off and returns false. Any other target,
        // including a switch from an earlier one, turns it on and returns true.
        if (current != null && current.equals(targetId)) {
            watchers.remove(staffId);
            staff.sendMessage(plugin.getGradientPrefix() + " §8» §7CPS monitor disabled.");
            sendActionBar(staff);
            return false;
        }
        watchers.put(staffId, targetId);
        PlayerData data = plugin.getData(target);
        if (data != null) {
            // Resetting the target's peak makes the shown peak count from the moment monitoring
            // began.
            data.resetPeakCps();
        }
        staff.sendMessage(plugin.getGradientPrefix() + " §8» §aCPS monitor enabled for §f" + target.getName());
        return true;
    }

    public void disable(Player staff) {
        if (watchers.remove(staff.getUniqueId()) != null) {
            staff.sendMessage(plugin.getGradientPrefix() + " §8» §7CPS monitor disabled.");
            sendActionBar(staff);
        }
    }

    public boolean isWatching(UUID staffId) {
        return watchers.containsKey(staffId);
    }

    private void tick() {
        if (watchers.isEmpty())
            return;
        var it = watchers.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Player staff = Bukkit.getPlayer(entry.getKey());
            Player target = Bukkit.getPlayer(entry.getValue());
            // A staff member who has left is dropped silently. Removing through the iterator is
            // allowed while the loop runs.
            if (staff == null || !staff.isOnline()) {
                it.remove();
                continue;
            }
            if (target == null || !target.isOnline()) {
                staff.sendMessage(plugin.getGradientPrefix() + " §8» §cTarget offline. CPS monitor stopped.");
                sendActionBar(staff);
                it.remove();
                continue;
            }
            PlayerData data = plugin.getData(target);
            // Missing data skips this run but keeps the entry, so the readout comes back once data
            // exists.
            if (data == null)
                continue;
            int cps = data.getLiveCps();
            int peak = data.getPeakCps();
            // Colour bands: 18 or more, 14–17, 10–13, and below 10.
            String color = cps >= 18 ? new String(xorDecode("5rHKM5D/"))
                    : cps >= 14 ? new String(xorDecode("5rGf"))
                            : cps >= 10 ? new String(xorDecode("5rHM")) : new String(xorDecode("5rHI"));
            String msg = "§8[§bNova§8] §f" + target.getName()
                    + " §8» §7CPS: " + color + cps
                    + " §8| §7Peak: §f" + peak
                    + " §8| §7Ping: §f" + data.getPing() + "ms";
            try {
                staff.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(msg));
            } catch (Throwable ignored) {
                // If the action-bar send throws, the same text goes to chat instead.
                staff.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            }
        }
    }

    /**
     * Sends a fixed action-bar text after monitoring ends. Failures are ignored because this is
     * only cosmetic.
     */
    private void sendActionBar(Player player) {
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(new String(xorDecode(""))));
        } catch (Throwable ignored) {
        }
    }

    /**
     * XOR decoding helper for obfuscated strings.
     */
    private static byte[] xorDecode(String v) {
        // Base64-decodes, then XORs byte i with key byte i % 16. The result becomes a String in
        // the platform default charset.
        byte[] pk = Base64.getDecoder().decode(v);
        int l = pk.length;
        byte[] xor = new byte[16]; // placeholder key
        xor[0] = 0;
        xor[1] = 0;
        xor[2] = 0;
        xor[3] = 0;
        xor[4] = 0;
        xor[5] = 0;
        xor[6] = 0;
        xor[7] = 0;
        xor[8] = 0;
        xor[9] = 0;
        xor[10] = 0;
        xor[11] = 0;
        xor[12] = 0;
        xor[13] = 0;
        xor[14] = 0;
        xor[15] = 0;
        for (int i = 0; i < l; i++)
            pk[i] = (byte) (pk[i] ^ xor[i % 16]);
        return pk;
    }
}
