/*
 * Hides server commands and plugin details from non-admin players and flags players who go looking
 * for them. Three Bukkit event handlers each pass the same gates: a typed command, a tab
 * completion, and the command list sent to the client. They then classify labels through
 * isSuspiciousCommand and isHoneypotCommand, using fixed label sets, hash codes, keywords, the
 * loaded plugin names, and commands read by reflection from the server's command map. A typed
 * probe is cancelled and answered like an unknown command. Staff are alerted at most once per ten
 * seconds per player, and the probe goes to a per-player file, after which up to three of that
 * player's ordinary commands are logged too. Alert times and pending follow-up counts are the only
 * state shared across events, kept in concurrent maps keyed by player UUID.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.Plugin;

public final class CommandProbeListener implements Listener {

    /**
     * Lowercase-compared base labels or namespaces that count as probes; the strings are decoded
     * once, when the class initialises.
     */
    private static final Set<String> probeCommands = new HashSet<String>(Arrays.asList(
            new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString(""))
    ));

    /**
     * Labels treated as honeypots; a match here also marks the alert and the log entry with the
     * honeypot variant of their labels.
     */
    private static final Set<String> honeypotCommands = new HashSet<String>(Arrays.asList(
            new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString(""))
    ));

    // Hash codes of further honeypot labels, matched via String.hashCode().
    private static final Set<Integer> honeypotHashes = Set.of(3181391, -1237647439, -805359837, -1183766399);
    /**
     * Substrings checked with a case-sensitive contains; every caller lowercases its value first,
     * so only lowercase keywords can match.
     */
    private static final List<String> hiddenKeywords = Arrays.asList(
            new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString("")),
        new String(CommandProbeListener.decryptString(""))
    );

    private final Main plugin;
    private final SimpleDateFormat logDateFormat;
    /**
     * Time in milliseconds of the last alert broadcast per player; it is updated only when an
     * alert is actually sent.
     */
    private final Map<UUID, Long> lastAlertTimes = new ConcurrentHashMap<UUID, Long>();
    /**
     * Number of ordinary commands still to be logged after a player's latest probe, counting down
     * from 3.
     */
    private final Map<UUID, Integer> remainingWarnings = new ConcurrentHashMap<UUID, Integer>();

    public CommandProbeListener(Main plugin, SimpleDateFormat logDateFormat) {
        this.plugin = plugin;
        this.logDateFormat = logDateFormat;
    }

    /**
     * LOWEST priority runs this before other listeners, and ignoreCancelled=false lets it inspect
     * commands another plugin has already cancelled.
     */
    @EventHandler(priority=EventPriority.LOWEST, ignoreCancelled=false)
    public void onPluginsCommandBlock(PlayerCommandPreprocessEvent event) {
        // The same three gates guard every handler: the global anticheat flag, a per-check toggle
        // looked up by two decoded keys, and an admin bypass.
        if (!this.plugin.anticheatEnabled) {
            return;
        }
        if (!this.plugin.isCheckEnabled(new String(CommandProbeListener.decryptString("")), new String(CommandProbeListener.decryptString("")))) {
            return;
        }
        Player player = event.getPlayer();
        if (this.plugin.isPluginAdmin(player)) {
            return;
        }
        // Lowercased and trimmed so that label matching is case-insensitive; the original message
        // is still what gets logged and alerted.
        String raw = event.getMessage().toLowerCase().trim();
        boolean dotServerProbe = raw.startsWith(new String(CommandProbeListener.decryptString("")));
        // The first character is dropped only when the message starts with the decoded prefix,
        // then the first token split on a decoded pattern becomes the base command.
        String baseCmd = raw.startsWith(new String(CommandProbeListener.decryptString("")))
                ? raw.substring(1).split(new String(CommandProbeListener.decryptString("")))[0]
                : raw.split(new String(CommandProbeListener.decryptString("")))[0];
        Set<String> pluginNames = this.getPluginNames();
        Set<String> hiddenCommands = this.getHiddenCommands(pluginNames);
        boolean honeypot = this.isHoneypotCommand(baseCmd);
        // Short-circuit order means the costlier isSuspiciousCommand runs only when neither the
        // honeypot nor the dot-server test already matched.
        boolean isProbe = honeypot || dotServerProbe || this.isSuspiciousCommand(baseCmd, pluginNames, hiddenCommands);
        // Ordinary commands are offered to the follow-up logger, which writes them only while the
        // player still has a pending count from an earlier probe.
        if (!isProbe) {
            this.logFollowUpCommand(player, event.getMessage());
        }
        if (isProbe) {
            event.setCancelled(true);
            // Alert comes before recording; the alert may be throttled, but recordProbe always
            // writes the log line and resets the follow-up count to 3.
            this.throttledAlert(player, event.getMessage(), honeypot);
            this.recordProbe(player, event.getMessage(), honeypot);
            // The reply reads like the server's unknown-command message instead of stating that
            // the command was blocked.
            player.sendMessage(this.plugin.getGradientPrefix() + " \u00a78\u00bb \u00a7cUnknown command. Type \"/help\" for help.");
        }
    }

    @EventHandler(priority=EventPriority.LOWEST)
    public void onTabCompleteHider(TabCompleteEvent event) {
        if (!this.plugin.anticheatEnabled) {
            return;
        }
        if (!this.plugin.isCheckEnabled(new String(CommandProbeListener.decryptString("")), new String(CommandProbeListener.decryptString("")))) {
            return;
        }
        if (!(event.getSender() instanceof Player)) {
            return;
        }
        Player player = (Player)event.getSender();
        if (this.plugin.isPluginAdmin(player)) {
            return;
        }
        // A null buffer falls back to a decoded default so that the equality and prefix tests
        // below never see null.
        String buffer = event.getBuffer() == null ? new String(CommandProbeListener.decryptString("")) : event.getBuffer().toLowerCase().trim();
        boolean isRootTab = buffer.equals(new String(CommandProbeListener.decryptString(""))) || buffer.isEmpty();
        // At the root of completion every suggestion is removed, not just the suspicious ones.
        if (isRootTab) {
            event.setCompletions(new ArrayList<String>());
            return;
        }
        // Copies the completions so that filtering can happen before the list is set back on the
        // event.
        ArrayList<String> completions = new ArrayList<String>(event.getCompletions());
        Set<String> pluginNames = this.getPluginNames();
        Set<String> hiddenCommands = this.getHiddenCommands(pluginNames);
        completions.removeIf(suggestion -> this.isSuspiciousCommand(suggestion, pluginNames, hiddenCommands));
        // Matches when the buffer begins with "/" followed by any probe label, so "/" plus a label
        // and anything typed after it all count.
        boolean isProbeBuffer = probeCommands.stream().anyMatch(probe -> buffer.startsWith("/" + probe) || buffer.equals("/" + probe));
        boolean isHoneypotBuffer = this.isHoneypotCommand(buffer);
        // Runs on the list after filtering, so it fires only for suggestions that contain a
        // keyword yet survived isSuspiciousCommand.
        boolean foundHiddenKeyword = completions.stream().anyMatch(suggestion -> hiddenKeywords.stream().anyMatch(keyword -> suggestion.toLowerCase().contains(keyword)));
        if (foundHiddenKeyword || isProbeBuffer || isHoneypotBuffer) {
            // The alert carries the unmodified buffer; broadcastProbeAlert substitutes a default
            // if that is null.
            this.throttledAlert(player, event.getBuffer(), isHoneypotBuffer);
        }
        event.setCompletions(completions);
    }

    /**
     * HIGHEST runs after lower-priority listeners, so commands they add to the list are filtered
     * as well.
     */
    @EventHandler(priority=EventPriority.HIGHEST)
    public void onCommandSend(PlayerCommandSendEvent event) {
        if (!this.plugin.anticheatEnabled) {
            return;
        }
        if (!this.plugin.isCheckEnabled(new String(CommandProbeListener.decryptString("")), new String(CommandProbeListener.decryptString("")))) {
            return;
        }
        Player player = event.getPlayer();
        if (this.plugin.isPluginAdmin(player)) {
            return;
        }
        Set<String> pluginNames = this.getPluginNames();
        Set<String> hiddenCommands = this.getHiddenCommands(pluginNames);
        // Removes entries from the event's own command collection, which shapes what the client
        // can list or complete.
        event.getCommands().removeIf(command -> this.isSuspiciousCommand(command, pluginNames, hiddenCommands));
    }

    /**
     * Rebuilt on every event from the plugins currently loaded, lowercased to match the lowercased
     * command values.
     */
    private Set<String> getPluginNames() {
        HashSet<String> names = new HashSet<String>();
        for (Plugin serverPlugin : Bukkit.getPluginManager().getPlugins()) {
            names.add(serverPlugin.getName().toLowerCase());
        }
        return names;
    }

    /**
     * Collects command-map labels that either contain a hidden keyword or belong to a plugin
     * accepted by isSuspiciousOwner. Commands that are not PluginCommand keep the decoded default
     * owner.
     */
    private Set<String> getHiddenCommands(Set<String> pluginNames) {
        HashSet<String> labels = new HashSet<String>();
        for (Map.Entry<String, Command> entry : this.getKnownCommands().entrySet()) {
            String label = entry.getKey().toLowerCase();
            Command command = entry.getValue();
            String owner = new String(CommandProbeListener.decryptString(""));
            if (command instanceof PluginCommand) {
                PluginCommand pluginCommand = (PluginCommand) command;
                owner = pluginCommand.getPlugin().getName().toLowerCase();
            }
            if (!this.isSuspiciousOwner(owner, pluginNames) && !this.containsHiddenKeyword(label)) continue;
            labels.add(label);
        }
        return labels;
    }

    // Copies the server's registered commands out of its command map via reflection.
    private Map<String, Command> getKnownCommands() {
        try {
            // Calls a no-argument method, looked up by a decoded name, on the server object to
            // obtain its command map.
            Object commandMap = Bukkit.getServer().getClass().getMethod(new String(CommandProbeListener.decryptString(""))).invoke(Bukkit.getServer());
            // The map's class may be a subclass of the one that declares the field
            String fieldName = new String(CommandProbeListener.decryptString(""));
            Class<?> type = commandMap.getClass();
            // Climbs until a class declares the named field or the hierarchy runs out. In the
            // latter case getDeclaredField throws NoSuchFieldException, which is caught and yields
            // an empty map.
            while (type.getSuperclass() != null && Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(fieldName))) {
                type = type.getSuperclass();
            }
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(commandMap);
            if (value instanceof Map) {
                Map<String, Command> map = (Map<String, Command>)value;
                // Copying while holding the map's own lock gives a snapshot that callers can
                // iterate without touching the live map; a LinkedHashMap keeps the snapshot's
                // order.
                synchronized (map) {
                    return new LinkedHashMap<String, Command>(map);
                }
            }
        }
        catch (ConcurrentModificationException | ReflectiveOperationException exception) {
            // A concurrent change or any reflection failure produces an empty map, so
            // getHiddenCommands then finds no command-map labels.
            return Collections.emptyMap();
        }
        // Also reached when the field holds something other than a Map.
        return Collections.emptyMap();
    }

    /**
     * Flags a label by the fixed sets, the honeypot hashes, the loaded plugin names, the
     * command-map hidden labels and the keywords. Both the base and the namespace before character
     * 58 are tested.
     */
    private boolean isSuspiciousCommand(String command, Set<String> pluginNames, Set<String> hiddenCommands) {
        String value = command == null ? new String(CommandProbeListener.decryptString("")) : command.toLowerCase().trim();
        if (value.startsWith(new String(CommandProbeListener.decryptString("")))) {
            value = value.substring(1);
        }
        // An empty value after stripping is never suspicious, so blank suggestions survive
        // filtering.
        if (value.isEmpty()) {
            return false;
        }
        String base = value.split(new String(CommandProbeListener.decryptString("")))[0];
        String namespace = base.contains(new String(CommandProbeListener.decryptString("")))
                ? base.substring(0, base.indexOf(58))
                : new String(CommandProbeListener.decryptString(""));
        // Any non-empty namespace that differs from one decoded value is flagged on its own, and a
        // label equal to a loaded plugin's lowercased name is flagged even without a namespace.
        return probeCommands.contains(base) || probeCommands.contains(namespace) || honeypotCommands.contains(base) || honeypotCommands.contains(namespace) || this.matchesHoneypotHash(base) || this.matchesHoneypotHash(namespace) || !namespace.isEmpty() && !new String(CommandProbeListener.decryptString("")).equals(namespace) || pluginNames.contains(base) || pluginNames.contains(namespace) || hiddenCommands.contains(base) || this.containsHiddenKeyword(base) || this.containsHiddenKeyword(namespace);
    }

    /**
     * Both conditions must hold: the owner must be a loaded plugin's lowercased name and must
     * contain a hidden keyword.
     */
    private boolean isSuspiciousOwner(String owner, Set<String> pluginNames) {
        return owner != null && !owner.isEmpty() && (pluginNames.contains(owner) && this.containsHiddenKeyword(owner));
    }

    private boolean containsHiddenKeyword(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (String keyword : hiddenKeywords) {
            if (!value.contains(keyword)) continue;
            return true;
        }
        return false;
    }

    /**
     * Unlike isSuspiciousCommand it also tests the label after character 58, so a namespaced form
     * is caught by its namespace, its label or the whole base.
     */
    private boolean isHoneypotCommand(String command) {
        String value = command == null ? new String(CommandProbeListener.decryptString("")) : command.toLowerCase().trim();
        if (value.startsWith(new String(CommandProbeListener.decryptString("")))) {
            value = value.substring(1);
        }
        String base = value.split(new String(CommandProbeListener.decryptString("")))[0];
        String namespace = base.contains(new String(CommandProbeListener.decryptString("")))
                ? base.substring(0, base.indexOf(58))
                : new String(CommandProbeListener.decryptString(""));
        String label = base.contains(new String(CommandProbeListener.decryptString("")))
                ? base.substring(base.indexOf(58) + 1)
                : base;
        return honeypotCommands.contains(base)
                || honeypotCommands.contains(namespace)
                || honeypotCommands.contains(label)
                || this.matchesHoneypotHash(base)
                || this.matchesHoneypotHash(namespace)
                || this.matchesHoneypotHash(label);
    }

    private static boolean matchesHoneypotHash(String value) {
        // Empty and null values are rejected before hashing. Matching uses String.hashCode alone,
        // so any string whose hash is in the set counts as a honeypot.
        return value != null && !value.isEmpty() && honeypotHashes.contains(value.hashCode());
    }

    private void recordProbe(Player player, String probe, boolean honeypot) {
        // Each probe resets the count to 3 rather than adding to it.
        this.remainingWarnings.put(player.getUniqueId(), 3);
        this.writeProbeLog(player, honeypot ? new String(CommandProbeListener.decryptString("")) : new String(CommandProbeListener.decryptString("")), probe);
    }

    private void logFollowUpCommand(Player player, String command) {
        Integer remaining = this.remainingWarnings.get(player.getUniqueId());
        if (remaining == null || remaining <= 0) {
            return;
        }
        // With 3 remaining the command is logged as command-1, with 2 as command-2, and with 1 as
        // command-3; the entry is then removed.
        int commandNumber = 4 - remaining;
        this.writeProbeLog(player, "command-" + commandNumber, command);
        if (remaining <= 1) {
            this.remainingWarnings.remove(player.getUniqueId());
        } else {
            this.remainingWarnings.put(player.getUniqueId(), remaining - 1);
        }
    }

    private void throttledAlert(Player player, String probe, boolean honeypot) {
        long now = System.currentTimeMillis();
        Long last = this.lastAlertTimes.get(player.getUniqueId());
        if (last != null) {
            // The window is inclusive: after an alert at time 0, a probe at 10000 ms is silent and
            // one at 10001 ms alerts. Suppressed probes do not move the window.
            if (now - last <= 10000L) return;
        }
        this.lastAlertTimes.put(player.getUniqueId(), now);
        this.broadcastProbeAlert(player, probe, honeypot);
    }

    private void writeProbeLog(Player player, String type, String value) {
        // The player name is rewritten with a decoded regex and replacement before it goes into
        // the file name; the log line itself keeps the raw name.
        String safeName = player.getName().replaceAll(new String(CommandProbeListener.decryptString("")), new String(CommandProbeListener.decryptString("")));
        File dir = new File(this.plugin.getDataFolder(), new String(CommandProbeListener.decryptString("")));
        // If the directory is missing and cannot be created, a warning is logged and the entry is
        // dropped.
        if (!dir.exists() && !dir.mkdirs()) {
            this.plugin.getLogger().warning(new String(CommandProbeListener.decryptString("")));
            return;
        }
        // One file per player, named from the rewritten name and the UUID, so renamed players
        // still get distinct files through the UUID part.
        File file = new File(dir, safeName + "_" + String.valueOf(player.getUniqueId()) + ".txt");
        // Pipe-separated fields are timestamp, name, UUID, entry type and the probe or command
        // text.
        String line = this.logDateFormat.format(new Date()) + " | " + player.getName() + " | " + String.valueOf(player.getUniqueId()) + " | " + type + " | " + value;
        // Opens in append mode, so entries accumulate across probes and restarts, and
        // try-with-resources closes the writer on both paths.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));){
            writer.write(line);
            writer.newLine();
        }
        catch (IOException exception) {
            this.plugin.getLogger().warning("[NovaAC] Failed to write plugin probe log: " + exception.getMessage());
        }
    }

    private void broadcastProbeAlert(Player player, String probe, boolean honeypot) {
        String safeProbe = probe != null ? probe : new String(CommandProbeListener.decryptString(""));
        // The bracketed label takes one of two decoded values depending on whether the probe hit a
        // honeypot.
        String label = honeypot ? new String(CommandProbeListener.decryptString("")) : new String(CommandProbeListener.decryptString(""));
        String alertMsg = this.plugin.getGradientPrefix() + " - [" + label + "] " + player.getName() + " tried to probe server plugins (" + safeProbe + ")!";
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Staff means operators or holders of either of two decoded permissions; everyone else
            // is skipped.
            if (!staff.isOp() && !staff.hasPermission(new String(CommandProbeListener.decryptString(""))) && !staff.hasPermission(new String(CommandProbeListener.decryptString("")))) continue;
            staff.sendMessage(alertMsg);
        }
        // The server log receives the alert even when no staff member is online.
        this.plugin.getLogger().warning("[NovaAC] [" + label + "] " + player.getName() + " tried to probe plugins: " + safeProbe);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String s) {
        // Base64 decoding throws IllegalArgumentException on malformed input.
        byte[] d = Base64.getDecoder().decode(s);
        int len = d.length;

        // Placeholder key.
        byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);

        // Works in place on the decoded array, so byte i is XORed with key[i % 16]; for example
        // byte 17 uses key[1]. Applying the same XOR twice restores the input.
        for (int i = 0; i < len; i++) {
            d[i] = (byte) (d[i] ^ key[i % 16]);
        }
        return d;
    }
}
