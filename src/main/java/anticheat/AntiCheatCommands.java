/*
 * Runs the plugin's staff command and its tab completion for in-game players who pass
 * plugin.isAuthorized. onCommand matches the first argument, case-insensitively, against names
 * produced by decryptString and hands off to Main, its GUI manager, the CPS monitor,
 * CheatEvaluator, the suspicious-player tracker, or the private helpers for replays, ML export and
 * spectating. Most replies come from plugin.getMessage, with placeholders replaced and then '&'
 * color codes translated. Spectating state lives in each player's PlayerData: the target, the
 * previous game mode and the previous location. startSpectating fills it and stopSpectating clears
 * it, so the two must stay paired. onTabComplete follows the same dispatch to suggest subcommands,
 * online player names and replay file names.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Keeps no state of its own. Everything it reads or changes, including message text, PlayerData,
 * offline profiles and the spectate sound timestamps, is reached through the Main instance passed
 * to the constructor.
 */
public class AntiCheatCommands implements CommandExecutor, TabCompleter {
    private final Main plugin;
    public AntiCheatCommands(Main plugin) { this.plugin = plugin; }

    /**
     * Placeholder replacement happens before this translation, so any '&' codes inside a
     * substituted value, such as a target's name, are turned into colors as well.
     */
    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and other non-player senders get no reply at all. Returning true still tells
        // Bukkit the command was handled, so it prints no usage text.
        if (!(sender instanceof Player)) return true;
        Player player = (Player) sender;
        // Authorization is checked before any argument is read, so an unauthorized player only
        // ever sees the configured no-permission message.
        if (!plugin.isAuthorized(player)) {
            String noPerm = plugin.getMessage(decryptString(""), decryptString(""));
            player.sendMessage(color(noPerm.replace(decryptString(""), plugin.getGradientPrefix())));
            return true;
        }
        // The length test comes first so that args[0] is never read from an empty array. No
        // argument and the first matched name both open the main GUI.
        if (args.length == 0 || args[0].equalsIgnoreCase(decryptString(""))) {
            plugin.openMainGUI(player);
        } else if (args[0].equalsIgnoreCase(decryptString(""))) {
            plugin.softReload();
            String msg = plugin.getMessage(decryptString(""), decryptString(""));
            player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())));
        } else if (args[0].equalsIgnoreCase(decryptString(""))) {
            plugin.getGuiManager().openAlertManagementGUI(player);
        } else if (args[0].equalsIgnoreCase(decryptString("")) && args.length > 1) {
            // Bukkit.getPlayer only finds online players. An offline or misspelled name takes the
            // else branch and gets the not-found message.
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData td = plugin.getData(target);
                td.fullReset();
                String msg = plugin.getMessage(decryptString(""), decryptString(""));
                player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix()).replace(decryptString(""), target.getName())));
            } else {
                String msg = plugin.getMessage(decryptString(""), decryptString(""));
                player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())));
            }
        } else if (args[0].equalsIgnoreCase(decryptString("")) && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getData(target);
                // The client text falls back to a decoded constant when getData returns null. The
                // following lines read violation count, ping, punishment count and CPS from the
                // same data object.
                String client = data != null ? data.formatClientWithConfidence() : decryptString("");
                player.sendMessage(color(plugin.getMessage(decryptString(""), decryptString(""))
                        .replace(decryptString(""), target.getName())
                        .replace(decryptString(""), client)));
                player.sendMessage(color(plugin.getMessage(decryptString(""), decryptString(""))
                        .replace(decryptString(""), String.valueOf(data.getViolationCount()))));
                player.sendMessage(color(plugin.getMessage(decryptString(""), decryptString(""))
                        .replace(decryptString(""), String.valueOf(data.getPing()))));
                player.sendMessage(color(plugin.getMessage(decryptString(""), decryptString(""))
                        .replace(decryptString(""), String.valueOf(data.getPunishmentCount()))));
                // Live and peak CPS are built directly with ChatColor rather than from a
                // configurable message, so they cannot be changed through the message settings.
                player.sendMessage(ChatColor.GRAY + "" + ChatColor.WHITE + data.getLiveCps() + ChatColor.GRAY + "  Peak: " + ChatColor.WHITE + data.getPeakCps());
            } else {
                String msg = plugin.getMessage(decryptString(""), decryptString(""));
                player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())));
            }
        } else if (args[0].equalsIgnoreCase(decryptString("")) && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getData(target);
                // CheatEvaluator.evaluate produces one overall score and four category scores.
                // Each is multiplied by 100 before formatting, so a combat value of 0.42 is passed
                // to String.format as 42.0.
                CheatEvaluator.ScoreReport report = CheatEvaluator.evaluate(target, data);
                player.sendMessage(plugin.getGradientPrefix() + " - Probability for " + target.getName());
                player.sendMessage(ChatColor.GRAY + "Overall: " + ChatColor.WHITE + String.format(decryptString(""), report.overall() * 100.0) + ChatColor.GRAY + " tier=" + ChatColor.AQUA + report.tier());
                player.sendMessage(ChatColor.GRAY + "Combat: " + String.format(decryptString(""), report.combat() * 100.0)
                        + "  Movement: " + String.format(decryptString(""), report.movement() * 100.0));
                player.sendMessage(ChatColor.GRAY + "Packet: " + String.format(decryptString(""), report.packet() * 100.0)
                        + "  World: " + String.format(decryptString(""), report.world() * 100.0));
            } else {
                String msg = plugin.getMessage(decryptString(""), decryptString(""));
                player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())));
            }
        } else if (args[0].equalsIgnoreCase(decryptString("")) || args[0].equalsIgnoreCase(decryptString(""))) {
            // The tracker can be null, so it is checked before top is called. Without the check,
            // an unavailable tracker would throw instead of printing a message.
            if (plugin.getSuspiciousPlayerTracker() == null) {
                player.sendMessage(plugin.getGradientPrefix() + " - Tracker unavailable.");
            } else {
                // Scores are shown multiplied by 100, in the same way as the probability output
                // above. An empty result prints the single "None above watch threshold" line.
                List<ViolationScoreboard.ScoreEntry> top = plugin.getSuspiciousPlayerTracker().top(10);
                player.sendMessage(plugin.getGradientPrefix() + " - Suspicious online players:");
                if (top.isEmpty()) {
                    player.sendMessage(ChatColor.GRAY + "None above watch threshold.");
                } else {
                    for (ViolationScoreboard.ScoreEntry entry : top) {
                        player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + entry.name()
                                + ChatColor.GRAY + " score=" + ChatColor.YELLOW
                                + String.format(decryptString(""), entry.score() * 100.0));
                    }
                }
            }
        } else if (args[0].equalsIgnoreCase(decryptString(""))) {
            handleCps(player, args);
        } else if (args[0].equalsIgnoreCase(decryptString("")) || args[0].equalsIgnoreCase(decryptString("")) || args[0].equalsIgnoreCase(decryptString(""))) {
            stopSpectating(player);
        } else if (args[0].equalsIgnoreCase(decryptString("")) || args[0].equalsIgnoreCase(decryptString(""))) {
            startSpectating(player, args);
        } else if (args[0].equalsIgnoreCase(decryptString(""))) {
            // Gives the player a hammer item through Main and confirms with a fixed,
            // non-configurable message.
            plugin.giveGenericBanHammer(player);
            player.sendMessage(plugin.getGradientPrefix() + " - You received a generic Ban Hammer!");
        } else if (args[0].equalsIgnoreCase(decryptString(""))) {
            handleReplay(player, args);
        } else if (args[0].equalsIgnoreCase(decryptString(""))) {
            handleMlExport(player);
        } else if (args[0].equalsIgnoreCase(decryptString(""))) {
            plugin.getGuiManager().toggleSpy(player);
        } else {
            // Any unmatched first argument prints fifteen help lines. This includes a
            // player-taking subcommand given without a name.
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
            player.sendMessage(decryptString(""));
        }
        return true;
    }

    /**
     * Checks run in a fixed order: monitor availability, then argument count, then the three off
     * words, and only then the player lookup. Because of that order, an off word wins over a
     * player whose name happens to match it.
     */
    private void handleCps(Player player, String[] args) {
        if (plugin.getCpsMonitor() == null) {
            player.sendMessage(plugin.getGradientPrefix() + " \u00a78\u00bb \u00a7cCPS monitor unavailable.");
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getGradientPrefix() + " \u00a78\u00bb \u00a77Usage: /nova cps <player|off>");
            return;
        }
        if (args[1].equalsIgnoreCase(decryptString("")) || args[1].equalsIgnoreCase(decryptString("")) || args[1].equalsIgnoreCase(decryptString(""))) {
            plugin.getCpsMonitor().disable(player);
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            String msg = plugin.getMessage(decryptString(""), decryptString(""));
            player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())));
            return;
        }
        // Whether this call turns monitoring on or off for that pair of players is decided inside
        // the CPS monitor.
        plugin.getCpsMonitor().toggle(player, target);
    }

    /**
     * The second argument selects one of three modes: the whole-folder suite report, a dataset
     * export, or analysis of a single replay that is either named or the most recent. Every mode
     * needs the replay folder under the plugin data folder to exist first.
     */
    private void handleReplay(Player player, String[] args) {
        File replayFolder = new File(plugin.getDataFolder(), decryptString(""));
        if (!replayFolder.isDirectory()) {
            player.sendMessage(plugin.getGradientPrefix() + " - Replay folder not found.");
            return;
        }
        // A new ReplayAnalyzer is built on every call, so nothing carries over between commands.
        ReplayAnalyzer runner = new ReplayAnalyzer();
        if (args.length > 1 && args[1].equalsIgnoreCase(decryptString(""))) {
            try {
                // Any IOException from reading the folder aborts the whole report. The player then
                // sees only the error line, even if some lines were already sent.
                ReplayAnalyzer.SuiteReport report = runner.analyzeDirectory(replayFolder);
                player.sendMessage(decryptString(""));
                player.sendMessage("Files: " + report.totalFiles + " | Labeled: " + report.labeled + " | Unlabeled: " + report.unlabeled);
                player.sendMessage("Expected clean: " + report.expectedClean + " | Expected suspicious: " + report.expectedSuspicious);
                player.sendMessage("" + report.truePositive + ""
                        + report.falsePositive + ""
                        + report.falseNegative + ""
                        + report.trueNegative);
                // Locale.US fixes the decimal separator to a point whatever the server's default
                // locale is. Precision and recall are scaled by 100 before formatting, so 0.875 is
                // passed as 87.5.
                player.sendMessage("Precision: " + String.format(java.util.Locale.US, decryptString(""), report.precision() * 100.0)
                        + "% | Recall: " + String.format(java.util.Locale.US, decryptString(""), report.recall() * 100.0) + "%");
                if (!report.recommendations.isEmpty()) {
                    player.sendMessage(decryptString(""));
                    for (ReplayAnalyzer.Recommendation rec : report.recommendations) {
                        player.sendMessage("- " + rec.metric + " >= " + rec.threshold + ""
                                + String.format(java.util.Locale.US, decryptString(""), rec.f1) + ""
                                + String.format(java.util.Locale.US, decryptString(""), rec.precision) + ""
                                + String.format(java.util.Locale.US, decryptString(""), rec.recall) + ""
                                + rec.falsePositives + ""
                                + rec.falseNegatives);
                    }
                }
                // Lists at most five entries. It skips entries labeled UNKNOWN and keeps only
                // those whose outcome equals one of two decoded values, checking the limit after
                // each printed entry.
                int shown = 0;
                for (ReplayAnalyzer.ReplayEntry entry : report.entries) {
                    if (entry.label == ReplayAnalyzer.ReplayLabel.UNKNOWN) continue;
                    if (!entry.outcome().equals(decryptString("")) && !entry.outcome().equals(decryptString(""))) continue;
                    player.sendMessage("- " + entry.report.fileName + " " + entry.outcome());
                    shown++;
                    if (shown >= 5) break;
                }
                player.sendMessage(decryptString(""));
            } catch (IOException ex) {
                player.sendMessage(plugin.getGradientPrefix() + " - Could not analyze replay suite: " + ex.getMessage());
            }
            return;
        }

        if (args.length > 1 && args[1].equalsIgnoreCase(decryptString(""))) {
            try {
                // The export file is created inside the replay folder itself, and only its name is
                // echoed back to the player.
                File output = runner.exportDataset(replayFolder, new File(replayFolder, decryptString("")));
                player.sendMessage(plugin.getGradientPrefix() + " - Replay dataset exported: " + output.getName());
            } catch (IOException ex) {
                player.sendMessage(plugin.getGradientPrefix() + " - Could not export replay dataset: " + ex.getMessage());
            }
            return;
        }

        // A second argument other than the decoded keyword is treated as a file name and checked
        // by resolveReplayFile. No argument, or the keyword, picks the most recently modified
        // replay instead.
        File target = args.length > 1 && !args[1].equalsIgnoreCase(decryptString("")) ? resolveReplayFile(replayFolder, args[1]) : findLatestReplay(replayFolder);
        // A null result from either helper, or a path that is not a regular file such as a
        // subdirectory, ends with the not-found message.
        if (target == null || !target.isFile()) {
            player.sendMessage(plugin.getGradientPrefix() + " - Replay file not found.");
            return;
        }
        try {
            ReplayAnalyzer.ReplayReport report = runner.analyze(target);
            player.sendMessage(decryptString(""));
            player.sendMessage("File: " + report.fileName);
            // A null or empty player name in the report is replaced with a decoded placeholder
            // rather than printed blank.
            player.sendMessage("Player: " + (report.playerName == null || report.playerName.isEmpty() ? decryptString("") : report.playerName));
            player.sendMessage("Frames: " + report.frameCount + " | Actions: " + report.actionCount
                    + " | Alerts: " + report.alertActions);
            player.sendMessage("Max horizontal: " + String.format(java.util.Locale.US, decryptString(""), report.maxHorizontalSpeed)
                    + " | Max vertical: " + String.format(java.util.Locale.US, decryptString(""), report.maxVerticalSpeed));
            player.sendMessage("Sharp turns: " + report.sharpTurnCount + " | Airlike frames: " + report.airLikeFrameCount
                    + " | Reach context: " + report.reachRelatedActions);
            // Reasons and findings are joined with a decoded separator. An empty list shows a
            // decoded placeholder instead.
            player.sendMessage("Reasons: " + (report.reasons.isEmpty() ? decryptString("") : String.join(decryptString(""), report.reasons)));
            player.sendMessage("Findings: " + (report.findings.isEmpty() ? decryptString("") : String.join(decryptString(""), report.findings)));
            player.sendMessage("Prediction: " + (report.isPredictedSuspicious() ? decryptString("") : decryptString("")));
            player.sendMessage(decryptString(""));
        } catch (IOException ex) {
            player.sendMessage(plugin.getGradientPrefix() + " - Could not read replay: " + ex.getMessage());
        }
    }

    /**
     * Uses the same folder check as the replay command. The training file is written into the
     * replay folder and only its name is reported.
     */
    private void handleMlExport(Player player) {
        File replayFolder = new File(plugin.getDataFolder(), decryptString(""));
        if (!replayFolder.isDirectory()) {
            player.sendMessage(plugin.getGradientPrefix() + " - Replay folder not found.");
            return;
        }
        try {
            ReplayAnalyzer runner = new ReplayAnalyzer();
            File output = runner.exportMlTrainingData(replayFolder, new File(replayFolder, decryptString("")));
            player.sendMessage(plugin.getGradientPrefix() + " - ML training data exported: " + output.getName());
        } catch (IOException ex) {
            player.sendMessage(plugin.getGradientPrefix() + " - Could not export ML training data: " + ex.getMessage());
        }
    }

    /**
     * Both paths are made canonical and the target must lie strictly inside the folder. With the
     * folder at /data/replays, the name "../x" becomes /data/x, which lacks the prefix
     * "/data/replays/" and returns null. The added separator also rejects a sibling such as
     * /data/replays2 and the folder itself.
     */
    private File resolveReplayFile(File replayFolder, String name) {
        try {
            File base = replayFolder.getCanonicalFile();
            File target = new File(replayFolder, name).getCanonicalFile();
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                return target;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * listFiles returns null when the folder cannot be listed. That case and an empty match list
     * both give null.
     */
    private File findLatestReplay(File replayFolder) {
        File[] replays = replayFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(decryptString("")));
        if (replays == null || replays.length == 0) return null;
        File latest = replays[0];
        for (File file : replays) {
            // The strict comparison keeps the first file found among files with equal timestamps.
            // The listing order that decides which one comes first is not defined by
            // File.listFiles.
            if (file.lastModified() > latest.lastModified()) {
                latest = file;
            }
        }
        return latest;
    }

    /**
     * The player counts as not spectating only when both the target and the saved location are
     * null. If either one is set, a full restore runs.
     */
    private void stopSpectating(Player player) {
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        Player target = data.getSpectatingTarget();
        if (target == null && data.getPreSpectateLocation() == null) {
            String msg = plugin.getMessage(decryptString(""), decryptString(""));
            player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())));
            return;
        }
        // Falls back to SURVIVAL when no previous mode was saved.
        player.setGameMode(data.getPreSpectateMode() != null ? data.getPreSpectateMode() : GameMode.SURVIVAL);
        // The location is copied into a local before setPreSpectateLocation(null) below, so the
        // teleport lambda still has it even if it runs after the field is cleared.
        Location preLoc = data.getPreSpectateLocation();
        if (preLoc != null) {
            EntityTeleporter.runForEntity(plugin, player, () -> EntityTeleporter.teleport(player, preLoc));
        }
        plugin.removeAllSpectateItems(player);
        plugin.restoreSpectateInventory(player);
        data.setSpectatingTarget(null);
        data.setPreSpectateLocation(null);
        plugin.removeVanish(player);
        String msg = plugin.getMessage(decryptString(""), decryptString(""));
        player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())));
        // Other online players who are ops or hold a decoded permission are told about the change.
        // The player who stopped is excluded.
        for (Player op : Bukkit.getOnlinePlayers()) {
            if ((op.isOp() || op.hasPermission(decryptString(""))) && !op.equals(player)) {
                op.sendMessage(plugin.getGradientPrefix() + " - [Staff] " + player.getName() + " is no longer spectating.");
            }
        }
    }

    /**
     * A lone subcommand with no name acts as stop. Naming oneself is refused. Naming the current
     * target only teleports the player to them again. Any other online name starts or switches
     * spectating. A name not online falls back to the offline profiles.
     */
    private void startSpectating(Player player, String[] args) {
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (args.length == 1) {
            stopSpectating(player);
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target != null) {
            if (target.equals(player)) {
                String msg = plugin.getMessage(decryptString(""), decryptString(""));
                player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())));
                return;
            }

            Player currentTarget = data.getSpectatingTarget();
            if (currentTarget != null && currentTarget.getUniqueId().equals(target.getUniqueId())) {
                EntityTeleporter.runForEntity(plugin, player, () -> EntityTeleporter.teleport(player, target.getLocation()));
                player.sendMessage(plugin.getGradientPrefix() + " - Teleported to " + target.getName() + ".");
                return;
            }

            // Mode, location and inventory are saved only when not already spectating. When
            // switching from one target to another, the saved state from before the first target
            // is kept, so stopSpectating later restores the player's real state and not the
            // creative spectating state.
            if (data.getSpectatingTarget() == null) {
                data.setPreSpectateMode(PlayerModes.gameMode(player));
                data.setPreSpectateLocation(player.getLocation());
                plugin.saveSpectateInventory(player);
                player.getInventory().clear();
                // A four-slot array of nulls empties every armor slot in one call.
                player.getInventory().setArmorContents(new ItemStack[4]);
                player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
            } else {
                plugin.removeAllSpectateItems(player);
            }

            // The target is recorded before the teleport is scheduled, so a repeat of the same
            // command takes the teleport-only path above.
            data.setSpectatingTarget(target);
            player.setGameMode(GameMode.CREATIVE);
            EntityTeleporter.runForEntity(plugin, player, () -> EntityTeleporter.teleport(player, target.getLocation()));
            if (plugin.isAuthorized(player)) {
                plugin.applyVanish(player);
                plugin.giveSpectateItems(player, target);
            }

            String msg = plugin.getMessage(decryptString(""), decryptString(""));
            player.sendMessage(color(msg.replace(decryptString(""), plugin.getGradientPrefix())
                    .replace(decryptString(""), target.getName())));

            Collection<PotionEffect> effects = target.getActivePotionEffects();
            if (!effects.isEmpty()) {
                player.sendMessage(color(plugin.getMessage(decryptString(""), decryptString(""))
                        .replace(decryptString(""), plugin.getGradientPrefix())
                        .replace(decryptString(""), target.getName())));
                for (PotionEffect effect : effects) {
                    // Amplifier is zero-based, so 0 is shown as level 1. Duration is in ticks, 20
                    // per second, and integer division truncates, so 610 ticks shows as 30
                    // seconds.
                    int amp = effect.getAmplifier() + 1;
                    int durSecs = effect.getDuration() / 20;
                    player.sendMessage(color(plugin.getMessage(decryptString(""), decryptString(""))
                            .replace(decryptString(""), effect.getType().getName())
                            .replace(decryptString(""), String.valueOf(amp))
                            .replace(decryptString(""), String.valueOf(durSecs))));
                }
            }

            long now = System.currentTimeMillis();
            for (Player op : Bukkit.getOnlinePlayers()) {
                if ((op.isOp() || op.hasPermission(decryptString(""))) && !op.equals(player)) {
                    op.sendMessage(plugin.getGradientPrefix() + " - [Staff] " + player.getName() + " is now spectating " + target.getName());
                    // The level-up sound plays at most once per minute for each notified player.
                    // The 0L default makes the first notification always play. With the last sound
                    // at 100000 ms and now at 150000 ms, the 50000 ms gap is under 60000 and no
                    // sound plays.
                    long lastSound = plugin.lastSpectateSoundTime.getOrDefault(op.getUniqueId(), 0L);
                    if (now - lastSound > 60000L) {
                        op.playSound(op.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                        plugin.lastSpectateSoundTime.put(op.getUniqueId(), now);
                    }
                }
            }
        } else {
            // Offline profiles are looked up by the lowercased name, while the GUI receives the
            // name exactly as typed.
            Main.OfflineProfile profile = plugin.offlineProfiles.get(args[1].toLowerCase());
            if (profile != null) {
                plugin.openOfflineInspectGUI(player, args[1], profile);
                player.sendMessage(plugin.getGradientPrefix() + " - Player is offline. Opened offline inspect GUI.");
            } else {
                player.sendMessage(plugin.getGradientPrefix() + " - Player not found online or in offline records.");
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Non-players and unauthorized players get an empty list, so they are offered no
        // suggestions.
        if (!(sender instanceof Player) || !plugin.isAuthorized((Player) sender)) return completions;

        if (args.length == 1) {
            // Typed text is lowercased before the prefix test against the thirteen decoded names,
            // so suggestions are case-insensitive as long as those names are lowercase.
            String[] subCmds = {decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString(""), decryptString("")};
            for (String s : subCmds) {
                if (s.startsWith(args[0].toLowerCase())) completions.add(s);
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Five subcommands complete the second argument with online player names. One of them
            // first offers an extra decoded keyword when it matches the typed prefix.
            if (sub.equals(decryptString("")) || sub.equals(decryptString("")) || sub.equals(decryptString("")) ||
                sub.equals(decryptString("")) || sub.equals(decryptString(""))) {
                if (sub.equals(decryptString(""))) {
                    if (decryptString("").startsWith(args[1].toLowerCase())) {
                        completions.add(decryptString(""));
                    }
                }
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            } else if (sub.equals(decryptString(""))) {
                String[] replayArgs = {decryptString(""), decryptString(""), decryptString("")};
                for (String replayArg : replayArgs) {
                    if (replayArg.startsWith(args[1].toLowerCase())) {
                        completions.add(replayArg);
                    }
                }
                // Replay file names are matched case-insensitively but suggested with their real
                // case. A missing folder makes listFiles return null, and the loop below is then
                // skipped.
                File replayFolder = new File(plugin.getDataFolder(), decryptString(""));
                File[] replayFiles = replayFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(decryptString("")));
                if (replayFiles != null) {
                    for (File file : replayFiles) {
                        if (file.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(file.getName());
                        }
                    }
                }
            }
        }
        return completions;
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static String decryptString(String encoded) {
        // The decoder throws IllegalArgumentException for input that is not valid Base64. The
        // array it returns is new on each call, so the XOR below changes only this call's bytes.
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        // new String(byte[]) uses the JVM's default charset, so any non-ASCII result depends on
        // the platform encoding.
        return new String(data);
    }
}
