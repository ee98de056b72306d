/*
 * Scores each survival ore break against several X-ray heuristics and raises an alert when a named
 * buffer in PlayerData passes a threshold. onBlockPlace remembers rare ores the player placed, and
 * onBlockBreak records every broken position. For each ore, onBlockBreak then decides whether it
 * is hidden, rare, at its typical depth and in an open natural area, and runs the checks in a
 * fixed order. Per-player state lives in three concurrent maps keyed by UUID, which cleanup clears
 * on quit. Every check adds to its buffer when suspicious, then alerts and resets the buffer to a
 * lower non-zero value once it passes the limit.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * handleCheck does nothing, so this class only does work through the Bukkit event handlers below
 * and must be registered as a listener.
 */
public class OreXrayCheck extends AbstractCheck implements Listener {

    /**
     * Breaking a block outside this set only updates the caches and calls addMinedBlock with
     * hidden false; none of the session counters move.
     */
    private static final EnumSet<Material> oreBlocks = EnumSet.of(
            Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
            Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.NETHER_GOLD_ORE, Material.NETHER_QUARTZ_ORE,
            Material.ANCIENT_DEBRIS
    );

    /**
     * Rare ores drive rareOres, the vein tracking and the placed-block memory. Placing a common
     * ore is never recorded, so a self-placed coal or iron ore is still scored when broken.
     */
    private static final EnumSet<Material> rareOreBlocks = EnumSet.of(
            Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.ANCIENT_DEBRIS
    );

    private final Main plugin;
    /**
     * Created lazily on the first ore that passes the self-placed filter, and kept until cleanup,
     * so every ratio covers the whole session so far.
     */
    private final Map<UUID, MiningSession> sessions = new ConcurrentHashMap<>();
    /**
     * Maps UUID to location key to placement time in milliseconds; expired entries are pruned only
     * when wasPlacedRecently reads the player's map.
     */
    private final Map<UUID, Map<String, Long>> placedBlocks = new ConcurrentHashMap<>();
    /**
     * Maps UUID to location key to break time, pruned to three minutes on every break;
     * isInMinedArea reads it so air the player dug out is not taken as natural.
     */
    private final Map<UUID, Map<String, Long>> brokenBlocks = new ConcurrentHashMap<>();

    public OreXrayCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        // The name is decoded again on each call; nothing is cached.
        return new String(decryptString(""));
    }

    @Override
    public String getCategory() {
        return new String(decryptString(""));
    }

    // Theo dõi quặng hiếm do chính người chơi đặt ra.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        Material type = event.getBlock().getType();
        // Only rare ores are tracked, which keeps this map small.
        if (!rareOreBlocks.contains(type)) return;
        // Keys are the block coordinates from locationKey, so placing again at the same spot only
        // refreshes the timestamp.
        placedBlocks.computeIfAbsent(event.getPlayer().getUniqueId(), k -> new ConcurrentHashMap<>())
            .put(locationKey(event.getBlock().getLocation()), System.currentTimeMillis());
    }

    /**
     * MONITOR with ignoreCancelled means this runs after other listeners and only sees breaks that
     * were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;
        
        Player player = event.getPlayer();
        // Non-survival players leave no state at all, because this return comes before every cache
        // and map update.
        if (!PlayerModes.isSurvival(player)) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Block block = event.getBlock();
        Material type = block.getType();
        boolean isOre = oreBlocks.contains(type);

        // Đánh dấu vị trí vừa phá là AIR trong cache
        data.updateBlockCache(block.getLocation(), Material.AIR, false, false, false);
        // Theo dõi block do người chơi phá
        recordBrokenBlock(player, block.getLocation());

        // The block cache and broken-block map are updated before this return on purpose, so
        // non-ore digging still counts as player-made air in isInMinedArea.
        if (!isOre) {
            // Ghi nhận block không phải quặng
            data.addMinedBlock(type, false);
            return;
        }

        // Bỏ qua quặng do chính người chơi đặt gần đây
        if (wasPlacedRecently(player, block.getLocation())) return;

        MiningSession session = sessions.computeIfAbsent(player.getUniqueId(), k -> new MiningSession());
        // Hidden means none of the six faces touch air, liquid or a passable block.
        boolean hidden = isSurroundedByStone(block);
        boolean rare = rareOreBlocks.contains(type);
        // Returns 1, 0 or -1. Every ore adds a depth sample, but only 1 adds a match, so unknown
        // materials lower the match ratio.
        int depthBucket = oreDepthMatch(type, block.getY());
        // The flood fill is only run for rare ores; common ores are given a vein size of 1.
        int veinSize = rare ? countVeinSize(block) : 1;
        // isNewVein changes the session's remembered cluster, so it must be called exactly once
        // per rare break.
        boolean newVein = rare && isNewVein(session, block.getLocation(), type);
        boolean natural = isInMinedArea(player, block.getLocation());

        // These counters are never reset during a session. Ratios therefore keep the weight of
        // every earlier ore.
        session.totalOres++;
        if (hidden) session.hiddenOres++;
        if (rare) session.rareOres++;
        if (newVein) session.rareVeins++;
        if (depthBucket > 0) session.depthMatches++;
        session.depthSamples++;

        data.addMinedBlock(type, hidden);
 
        // Vector từ mắt người chơi tới tâm block
        Vector toOre = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(player.getEyeLocation().toVector()).normalize();
        // The direction sample is stored for every counted ore, including exposed ones that skip
        // the checks below.
        data.addBreakDirection(toOre);

        // Exposed ores in open areas count as legitimate, so they decay the buffer and run no
        // checks. From the fourth such ore in a row, each break decays it by 0.55 plus 0.85, 1.4
        // in total.
        if (natural && !hidden) {
            // Bỏ qua các check khi người chơi đào quặng lộ ra ở vùng trống tự nhiên
            // và giảm buffer
            data.decrementBuffer(new String(decryptString("")), 0.55);
            session.naturalStreak++;
            if (session.naturalStreak >= 4) {
                // Đào tự nhiên liên tiếp: giảm thêm buffer
                data.decrementBuffer(new String(decryptString("")), 0.85);
            }
            return;
        }
        // Any hidden or non-natural ore ends the streak, so the larger decay needs four natural
        // exposed ores in a row.
        session.naturalStreak = 0;

        // checkOrePath and checkRareVein store the last locations in the session, so every
        // non-natural ore must reach them for the distances to stay continuous.
        checkHiddenRatio(player, data, session, hidden, event);
        checkDepthMatch(player, data, session, event);
        checkDarkOre(player, data, hidden, block, event);
        checkMiningAngle(player, data, hidden, block, event);
        checkOrePath(player, data, session, block.getLocation(), hidden, event);
        checkDiamondRate(player, data, type, event);
        checkRareVein(player, data, session, rare, hidden, natural, veinSize, block.getLocation(), event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer());
    }

    // 1. Tỷ lệ quặng bị vùi kín > 72% và tỷ lệ xray > 5%
    private void checkHiddenRatio(Player player, PlayerData data, MiningSession session, boolean hidden, BlockBreakEvent event) {
        // Reacts only on a hidden break with at least 6 counted ores. For example, 8 hidden out of
        // 10 gives 0.8, above 0.72; with an xray ratio of 0.06, each break adds 1.4, and the fifth
        // such break from zero reaches 7.0 and alerts.
        if (!hidden || session.totalOres < 6) return;
        
        double hiddenRatio = (double) session.hiddenOres / session.totalOres;
        double xrayRatio = data.getXrayRatio();
        if (hiddenRatio > 0.72 && xrayRatio > 0.05) { 
            data.incrementBuffer(new String(decryptString("")), 1.4);
            if (data.getBuffer(new String(decryptString("")))> 6.0) {
                plugin.sendAlert(player, new String(decryptString("")), 
                    String.format(new String(decryptString("")), hiddenRatio, session.totalOres, xrayRatio), event);
                // After an alert the buffer restarts at 2.5, so three more qualifying breaks (2.5
                // + 4.2 = 6.7) alert again.
                data.setBuffer(new String(decryptString("")), 2.5);
            }
        } else {
            // Giảm dần buffer
            data.decrementBuffer(new String(decryptString("")), 0.08);
        }
    }

    // 2. Tỷ lệ quặng được đào đúng tầng độ sâu đặc trưng của loại quặng đó
    private void checkDepthMatch(Player player, PlayerData data, MiningSession session, BlockBreakEvent event) {
        // This check has no decay branch; its buffer only drops through the reset after an alert.
        if (session.depthSamples < 8) return;
        double matchRatio = (double) session.depthMatches / session.depthSamples;
        // For example, 8 matches out of 9 samples gives 0.889; with at least 4 rare ores each
        // break adds 0.8. Ten breaks from zero reach exactly 8.0, which is not enough, so the
        // eleventh (8.8) alerts.
        if (matchRatio > 0.88 && session.rareOres >= 4) {
            data.incrementBuffer(new String(decryptString("")), 0.8);
            if (data.getBuffer(new String(decryptString("")))> 8.0) {
                plugin.sendAlert(player, new String(decryptString("")), 
                    String.format(new String(decryptString("")), matchRatio, session.rareOres), event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        }
    }

    // 3. Đào quặng bị vùi kín ở nơi có mức sáng bằng 0
    private void checkDarkOre(Player player, PlayerData data, boolean hidden, Block block, BlockBreakEvent event) {
        if (!hidden) return;

        // Bỏ qua khi người chơi có hiệu ứng Night Vision
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) return;
        // Each hidden break at light level 0 adds 0.9. Six from zero give 5.4, which passes 5.0,
        // while five give only 4.5.
        if (block.getLightLevel() == 0) { 
            data.incrementBuffer(new String(decryptString("")), 0.9);
            if (data.getBuffer(new String(decryptString("")))> 5.0) {
                plugin.sendAlert(player, new String(decryptString("")), 
                    new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 2.0);
            }
        }
    }

    // 4. Góc nhìn quá chính xác vào quặng bị vùi kín
    private void checkMiningAngle(Player player, PlayerData data, boolean hidden, Block block, BlockBreakEvent event) {
        if (!hidden) return;
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        Vector toOre = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector()).normalize();
        // The dot product of two unit vectors is the cosine of the angle between the view and the
        // ore centre; 0.985 is roughly a 10 degree cone.
        double dot = direction.dot(toOre);
        // The sample is stored before the threshold test, so the history holds imprecise angles as
        // well.
        data.addMiningAngle(dot);

        // Cần ít nhất 8 mẫu góc trước khi xét
        if (dot > 0.985 && data.getMiningAngles().size() >= 8) {
            // Counts every stored sample against a slightly looser 0.982 cutoff, so at least six
            // of the remembered angles must be near-centred.
            long preciseCount = data.getMiningAngles().stream().filter(v -> v > 0.982).count();
            if (preciseCount >= 6) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString("")))> 7.0) {
                    plugin.sendAlert(player, new String(decryptString("")), 
                        String.format(new String(decryptString("")), dot, preciseCount), event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            }
        }
    }

    // Khoảng cách giữa các quặng bị vùi kín liên tiếp: xa và ít dao động
    private void checkOrePath(Player player, PlayerData data, MiningSession session, Location oreLoc, boolean hidden, BlockBreakEvent event) {
        // A non-hidden ore becomes the new anchor without adding a distance. The next hidden ore
        // is then measured from it.
        if (!hidden) {
            session.lastOreLocation = oreLoc.clone();
            return;
        }
        // Đổi thế giới: bắt đầu lại chuỗi khoảng cách
        if (session.lastOreLocation != null && !LocationUtil.sameWorld(session.lastOreLocation, oreLoc)) {
            session.lastOreLocation = oreLoc.clone();
            session.orePathDistances.clear();
            return;
        }
        if (session.lastOreLocation != null) {
            double distance = session.lastOreLocation.distance(oreLoc);
            session.orePathDistances.addLast(distance);
            while (session.orePathDistances.size() > 10) session.orePathDistances.pollFirst();
            if (session.orePathDistances.size() >= 5) {
                double sum = 0.0;
                for (Double v : session.orePathDistances) sum += v;
                // For example, gaps of 12, 11, 13, 12 and 12 give a mean of 12 and a population
                // variance of 0.4. That meets avg > 10 and variance < 6 and adds 1.1.
                double avg = sum / session.orePathDistances.size();
                double sumSq = 0.0;
                for (Double v : session.orePathDistances) {
                    double diff = v - avg;
                    sumSq += diff * diff;
                }
                double variance = sumSq / session.orePathDistances.size();
                if (avg > 10.0 && variance < 6.0) {
                    data.incrementBuffer(new String(decryptString("")), 1.1);
                    // Seven qualifying hidden breaks from zero give 7.7 and alert; six give only
                    // 6.6.
                    if (data.getBuffer(new String(decryptString(""))) > 7.5) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), avg, variance), event);
                        data.setBuffer(new String(decryptString("")), 3.0);
                    }
                }
            }
        }
        // The anchor moves on every hidden ore, whether or not a distance was evaluated.
        session.lastOreLocation = oreLoc.clone();
    }

    // 5. Số quặng hiếm đào được trong 5 phút gần nhất
    private void checkDiamondRate(Player player, PlayerData data, Material type, BlockBreakEvent event) {
        // These five materials match rareOreBlocks, listed by hand here.
        if (type != Material.DIAMOND_ORE && type != Material.DEEPSLATE_DIAMOND_ORE && type != Material.EMERALD_ORE && type != Material.DEEPSLATE_EMERALD_ORE && type != Material.ANCIENT_DEBRIS) return;
        // The window is 300000 ms, which is five minutes.
        int recentRare = data.getDiamondsMinedInLastWindow(300000L);
        
        // At 1.3 per break, the seventh qualifying break from zero (9.1) passes 8.5.
        if (recentRare >= 10) {
            data.incrementBuffer(new String(decryptString("")), 1.3);
            if (data.getBuffer(new String(decryptString("")))> 8.5) {
                plugin.sendAlert(player, new String(decryptString("")), 
                    String.format(new String(decryptString("")), recentRare), event);
                data.setBuffer(new String(decryptString("")), 3.5);
            }
        }
    }
    
    // HỖ TRỢ

    private boolean isSurroundedByStone(Block block) {
        for (BlockFace face : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block neighbor = block.getRelative(face);
            // A single open face is enough to make the ore exposed.
            if (neighbor.getType() == Material.AIR || neighbor.isLiquid() || neighbor.isPassable()) return false;
        }
        return true;
    }

    // 1 nếu y nằm trong tầng đặc trưng của quặng, 0 nếu không, -1 nếu không xác định
    private int oreDepthMatch(Material material, int y) {
        // Substrings are tested top to bottom against the enum name, so the first that matches
        // picks the range. For example, if the first matches, y = 15 gives 1 and y = 30 gives 0.
        String name = material.name();
        if (name.contains(new String(decryptString("")))) return y >= 8 && y <= 22 ? 1 : 0;
        if (name.contains(new String(decryptString("")))) return y <= -40 ? 1 : 0;
        if (name.contains(new String(decryptString("")))) return y >= -16 && y <= 96 ? 1 : 0;
        if (name.contains(new String(decryptString("")))) return y <= -20 ? 1 : 0;
        if (name.contains(new String(decryptString("")))) return y >= -32 && y <= 32 ? 1 : 0;
        if (name.contains(new String(decryptString("")))) return y >= -64 && y <= 32 ? 1 : 0;
        if (name.contains(new String(decryptString("")))) return y >= -64 && y <= 80 ? 1 : 0;
        if (name.contains(new String(decryptString("")))) return y >= 0 ? 1 : 0;
        if (name.contains(new String(decryptString("")))) return y >= -16 && y <= 112 ? 1 : 0;
        if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))) return y >= 10 && y <= 120 ? 1 : 0;
        // No substring matched, so the depth is unknown.
        return -1;
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        // OreXray dùng listener riêng nên không qua core loop
    }

    /**
     * Public, and it removes the player from all three maps at once; the next session starts with
     * zeroed counters.
     */
    public void cleanup(Player player) {
        sessions.remove(player.getUniqueId());
        placedBlocks.remove(player.getUniqueId());
        brokenBlocks.remove(player.getUniqueId());
    }

    // ---- Nhận diện block tự đặt và vùng trống quanh quặng ----

    // Kiểm tra ô này có phải do chính player đặt trong 15 phút gần đây không
    private boolean wasPlacedRecently(Player player, Location loc) {
        Map<String, Long> placed = placedBlocks.get(player.getUniqueId());
        if (placed == null) return false;
        long now = System.currentTimeMillis();
        // Only this player's entries are pruned, and only when the player breaks an ore.
        placed.entrySet().removeIf(e -> now - e.getValue() > 15 * 60 * 1000L);
        // The match needs the same world and exact block coordinates.
        return placed.containsKey(locationKey(loc));
    }

    // Ghi nhận mỗi block player phá
    private void recordBrokenBlock(Player player, Location loc) {
        Map<String, Long> broken = brokenBlocks.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        broken.put(locationKey(loc), now);
        // Dọn cache cũ hơn 3 phút
        broken.entrySet().removeIf(e -> now - e.getValue() > 3 * 60 * 1000L);
    }

    // Kiểm tra quanh block (bán kính 2) có nhiều khoảng trống tự nhiên hoặc chất lỏng không.
    // AIR do chính player phá trong 3 phút gần đây không được tính.
    private boolean isInMinedArea(Player player, Location loc) {
        // Scans a 5x5x5 cube, 125 positions including the ore itself.
        int airNear = 0, waterNear = 0;
        Map<String, Long> broken = brokenBlocks.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Location neighbor = loc.clone().add(dx, dy, dz);
                    Material type = neighbor.getBlock().getType();
                    // All three air materials count. Air the player created only counts once its
                    // break is more than three minutes old.
                    if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) {
                        String key = locationKey(neighbor);
                        if (broken != null && broken.containsKey(key)) {
                            // Chỉ tính khi lần phá đã cũ hơn 3 phút
                            if (now - broken.get(key) > 3 * 60 * 1000L) {
                                airNear++;
                            }
                        } else {
                            // AIR tự nhiên trong mỏ/hang
                            airNear++;
                        }
                    } else if (neighbor.getBlock().isLiquid()) {
                        waterNear++;
                    }
                }
            }
        }
        // Fourteen natural air positions or six liquid ones make the area natural.
        return airNear >= 14 || waterNear >= 6;
    }

    private boolean isNewVein(MiningSession session, Location location, Material type) {
        // Only blocks of exactly this material join the cluster, so a vein mixing a stone and a
        // deepslate variant splits into two clusters.
        Set<String> currentCluster = findOreCluster(location, type, 3);
        if (currentCluster.isEmpty()) {
            // When the start block no longer has this type, the flood fill is empty, so the broken
            // block's own key is used.
            currentCluster.add(locationKey(location));
        }
        // Sharing any key with the remembered cluster means the same vein; the clusters merge. For
        // example, breaking three adjacent diamonds one by one returns true, then false, then
        // false.
        for (String key : currentCluster) {
            if (session.lastRareVeinCluster.contains(key)) {
                session.lastRareVeinCluster.addAll(currentCluster);
                return false;
            }
        }
        // A cluster with no overlap replaces the memory entirely, so returning to an older vein
        // counts as new.
        session.lastRareVeinCluster.clear();
        session.lastRareVeinCluster.addAll(currentCluster);
        return true;
    }

    private int countVeinSize(Block block) {
        return findOreCluster(block.getLocation(), block.getType(), 3).size();
    }

    /**
     * Breadth-first search over all 26 neighbours. It returns the location keys of matching blocks
     * in the same world within radius of the start.
     */
    private Set<String> findOreCluster(Location start, Material type, int radius) {
        Set<String> visted = new HashSet<>();
        Queue<Location> queue = new ArrayDeque<>();
        queue.add(start.clone());
        // The size cap is tested before each poll, so the result never holds more than 64 keys.
        while (!queue.isEmpty() && visted.size() < 64) {
            Location current = queue.poll();
            if (current == null || current.getWorld() == null) continue;
            if (!current.getWorld().equals(start.getWorld())) continue;
            // The comparison uses integer block offsets against radius squared. With radius 3, an
            // offset of (2,2,1) gives 9 and is kept, while (2,2,2) gives 12 and is dropped.
            if (current.distanceSquared(start) > radius * radius) continue;
            if (current.getBlock().getType() != type) continue;
            String key = locationKey(current);
            // Neighbours are queued without checking for duplicates; this set add is what stops
            // repeats.
            if (!visted.add(key)) continue;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        queue.add(current.clone().add(dx, dy, dz));
                    }
                }
            }
        }
        return visted;
    }

    /**
     * For example, a hidden diamond vein of one block, with recent gaps of 10, 9 and 4, scores 0.7
     * + 0.35 + 0.85 = 1.9. The mean of 7.67 is over 7, and two gaps are over 8.
     */
    private void checkRareVein(Player player, PlayerData data, MiningSession session, boolean rare, boolean hidden, boolean natural, int veinSize, Location location, BlockBreakEvent event) {
        if (!rare || natural) return;
        if (hidden && session.rareVeins >= 3) {
            double score = 0.7;
            if (veinSize <= 2) score += 0.35;

            // Distances are recorded only on this branch, but the last location below is updated
            // on every non-natural rare break.
            if (session.lastRareVeinLocation != null
                    && LocationUtil.sameWorld(session.lastRareVeinLocation, location)) {
                double distance = session.lastRareVeinLocation.distance(location);
                session.rareVeinDistances.addLast(distance);
                while (session.rareVeinDistances.size() > 8) session.rareVeinDistances.removeFirst();
                if (session.rareVeinDistances.size() >= 3) {
                    double mean = session.rareVeinDistances.stream().mapToDouble(Double::doubleValue).average().orElse(0);
                    long transitions = session.rareVeinDistances.stream().filter(v -> v > 8.0).count();
                    if (mean > 7.0 && transitions >= 2) {
                        score += 0.85;
                    }
                }
            }

            data.incrementBuffer(new String(decryptString("")), score);
            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), session.rareVeins, veinSize, natural), event);
                data.setBuffer(new String(decryptString("")), 2.5);
            }
        } else {
            // Rare non-natural ores that are exposed, or that come before the third new vein,
            // slowly lower the buffer.
            data.decrementBuffer(new String(decryptString("")), 0.12);
        }
        session.lastRareVeinLocation = location.clone();
    }

    private String locationKey(Location location) {
        // Used as the key in every map here; the location must have a world, and two locations in
        // the same block give the same key.
        return location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * Base64-decodes the argument and XORs each byte in place with a repeating 16-byte key.
     * Callers turn the bytes into a String with the platform default charset.
     */
    private static byte[] decryptString(String b64) {
        byte[] data = java.util.Base64.getDecoder().decode(b64);
        byte[] key = new byte[16]; // placeholder: 16-byte XOR key
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % 16];
        return data;
    }

    /**
     * Plain mutable fields stored in the sessions map. Only this class's break handler and its
     * check methods change them.
     */
    private static final class MiningSession {
        int totalOres;
        int hiddenOres;
        int rareOres;
        int rareVeins;
        int depthMatches;
        int depthSamples;
        int naturalStreak;
        Location lastOreLocation;
        Location lastRareVeinLocation;
        /**
         * Trimmed to the ten newest gaps by checkOrePath and cleared on a world change.
         */
        ArrayDeque<Double> orePathDistances = new ArrayDeque<>();
        /**
         * Trimmed to the eight newest gaps by checkRareVein.
         */
        ArrayDeque<Double> rareVeinDistances = new ArrayDeque<>();
        /**
         * Grows by merging while breaks stay in the same vein, and is replaced when a new vein
         * starts.
         */
        Set<String> lastRareVeinCluster = new HashSet<>();
    }
}
