/*
 * Flags players who break solid blocks faster than an estimated per-block limit, by timing each
 * break against the previous one by the same player. onBlockBreak drives the flow: it skips exempt
 * players and non-timed blocks, derives a hardness with getBlockHardness, and compares the
 * observed rate with getMaxBreakSpeed. getMaxBreakSpeed combines the held tool, its efficiency
 * level and haste or mining-fatigue effects into a cap. A per-player violation buffer in
 * PlayerData rises on fast breaks and falls otherwise, and an alert fires once it crosses a
 * threshold. Per-player timing lives in breakStates and is dropped when the player quits.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Detects players breaking blocks faster than the game allows by checking hardness, tool type, and potion effects.
 */
public class MiningSpeedCheck implements Listener {

    /**
     * Lower bound for any computed break-rate cap, in breaks per second; it is also returned
     * directly for non-positive hardness and sets the buffer level after an alert (6.0 - 2.0 =
     * 4.0).
     */
    private static final double baseSpeedCap = 6.0;

    /**
     * Supplies check toggles, per-player data and alert delivery.
     */
    private final Main plugin;
    /**
     * Last-break timing per player UUID, created lazily on a player's first break and removed on
     * quit; a concurrent map, so lookups and removals need no extra locking.
     */
    private final Map<UUID, BreakState> breakStates;

    public MiningSpeedCheck(Main plugin) {
        this.plugin = plugin;
        this.breakStates = new ConcurrentHashMap<>();
    }

    /**
     * The rate is breaks per second taken from the gap to this player's previous recorded break,
     * so a maintainer changing any early return must keep updating the state, or the next gap will
     * be measured from an older break.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // The whole check is skipped when the plugin reports it disabled.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        Player player = event.getPlayer();
        // Players holding the bypass permission are never timed.
        if (player.hasPermission(new String(decryptString("")))) {
            return;
        }

        // Without tracked data there is no buffer to update, so the break is ignored.
        PlayerData data = plugin.getData(player);
        if (data == null) {
            return;
        }

        // Players flagged as mobile, lag-spiking or recently teleported are exempt, because their
        // break timing is not reliable.
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) {
            return;
        }

        UUID uuid = player.getUniqueId();
            BreakState state = breakStates.computeIfAbsent(uuid, param -> new BreakState());
        Block block = event.getBlock();
        Material blockType = block.getType();
        long currentTime = System.currentTimeMillis();

        // Passable blocks are not timed but still become the reference point for the next break,
        // and they relieve the buffer by 0.5.
        if (isPassable(blockType)) {
            state.setLastBreakTime(currentTime);
            state.setLastBlockType(blockType);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        double blockHardness = getBlockHardness(blockType);
        // Zero hardness means an instant break, which is handled like a passable block so it
        // cannot trigger a flag.
        if (blockHardness <= 0.0) {
            state.setLastBreakTime(currentTime);
            state.setLastBlockType(blockType);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        long lastBreakTime = state.getLastBreakTime();
        long timeDelta;

        // A zero time means no earlier break was recorded, so the first break is treated as a 1000
        // ms gap, a rate of 1.0.
        if (lastBreakTime > 0) {
            timeDelta = currentTime - lastBreakTime;
        } else {
            timeDelta = 1000;
        }

        double breakSpeed;
        // Example: previous break at 10,000 ms, this one at 10,250 ms, gap 250, rate 1000 / 250 =
        // 4.0 per second; a zero gap gives rate 0.0 and so can never flag.
        if (timeDelta > 0) {
            breakSpeed = 1000.0 / timeDelta;
        } else {
            breakSpeed = 0.0;
        }

        double maxBreakSpeed = getMaxBreakSpeed(blockHardness, data, player, blockType);

        // A 1.5x tolerance applies on top of the cap; since the cap is at least 6.0, a break is
        // only suspicious above 9 per second, meaning a gap under about 111 ms.
        if (breakSpeed > maxBreakSpeed * 1.5) {
            if (timeDelta < 500) {
                // Each fast break adds 1.5 and records a signal; with no decreases between, a
                // buffer starting at 0 reads 1.5, 3, 4.5, 6, 7.5, 9, so the sixth fast break
                // alerts.
                data.incrementBuffer(new String(decryptString("")), 1.5);

                data.registerSignal(new String(decryptString("")), 1.5, currentTime);
                if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                    // The alert message is formatted from the observed rate, the cap, the hardness
                    // and the block name, and the event is passed along with it.
                    plugin.sendAlert(
                            player,
                            new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    breakSpeed,
                                    maxBreakSpeed,
                                    blockHardness,
                                    blockType.name()
                            ),
                            event
                    );
                    // After an alert the buffer restarts at 4.0 rather than zero, so three more
                    // fast breaks (5.5, 7, 8.5) are enough to alert again.
                    data.setBuffer(new String(decryptString("")), baseSpeedCap - 2.0);
                }
                state.setLastBreakTime(currentTime);
                state.setLastBlockType(blockType);
                return;
            }
        }

        // Reached for breaks within the limit and for over-limit breaks with a gap of at least 500
        // ms; both lower the buffer by 0.3.
        String s = new String(decryptString(""));

        data.decrementBuffer(s, 0.3);
        state.setLastBreakTime(currentTime);
        state.setLastBlockType(blockType);
    }

    /**
     * Decides which blocks are left out of timing, by matching the enum name against groups of
     * name fragments; the first group that matches returns true. Null and air count as passable.
     * Some entries need one fragment present and another absent, and one entry is an exact name
     * match.
     */
    private boolean isPassable(Material material) {
        if (material == null || material.isAir()) {
            return true;
        }

        String name = material.name();

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.equals(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            return true;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            return true;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            return true;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
        {
            return true;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
        {
            return true;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            return true;
        }

        if ((name.contains(new String(decryptString("")))
                && !name.contains(new String(decryptString(""))))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || (name.contains(new String(decryptString("")))
                && name.contains(new String(decryptString(""))))
                || name.contains(new String(decryptString("")))
                || (name.contains(new String(decryptString("")))
                && !name.contains(new String(decryptString(""))))
                || (name.contains(new String(decryptString("")))
                && !name.contains(new String(decryptString(""))))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
        {
            return true;
        }

        if (name.contains(new String(decryptString("")))
                || (name.contains(new String(decryptString("")))
                && !name.contains(new String(decryptString(""))))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
        {
            return true;
        }

        // Any material not matched above falls back to the non-solid test, with two name fragments
        // still excluded; if the solidity lookup throws, the material is treated as not passable.
        try {
            return !material.isSolid()
                    && !name.contains(new String(decryptString("")))
                    && !name.contains(new String(decryptString("")));
        } catch (Throwable ignore) {
        }

        return false;
    }

    /**
     * Estimates hardness from fragments of the material name, testing rules top to bottom and
     * returning on the first match, so moving a rule changes results for names that match more
     * than one fragment. Unmatched materials get 1.0, and a 0.0 result makes onBlockBreak skip
     * timing.
     */
    private double getBlockHardness(Material material) {
        String name = material.name();

        if (name.contains(new String(decryptString("")))) {
            return 3600.0;
        }

        if (name.contains(new String(decryptString("")))) {
            return 50.0;
        }

        if (name.contains(new String(decryptString("")))) {
            return 30.0;
        }

        if (name.contains(new String(decryptString("")))) {
            return 8.0;
        }

        if (name.contains(new String(decryptString("")))) {
            return 6.0;
        }

        if (name.contains(new String(decryptString("")))) {
            return 6.0;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
        {
            return 3.0;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) 
        {
            return 3.0;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
        {
            return 1.5;
        }

        if (name.contains(new String(decryptString("")))) {
            return 1.0;
        }

        if (name.contains(new String(decryptString("")))) {
            return 0.5;
        }

        if (name.equals(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
        {
            return 0.5;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.equals(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) 
        {
            return 0.0;
        }

        if (name.contains(new String(decryptString("")))
                && !name.contains(new String(decryptString("")))) 
        {
            return 0.5;
        }

        if (name.contains(new String(decryptString(""))))
        {
            return 0.5;
        }

        if (name.contains(new String(decryptString(""))))
        {
            return 1.0;
        }

        if (name.contains(new String(decryptString(""))))
        {
            return 1.0;
        }

        if (name.contains(new String(decryptString(""))))
        {
            return 1.0;
        }

        if (name.contains(new String(decryptString(""))))
        {
            return 0.1;
        }

        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
        {
            return 0.1;
        }

        return 1.0;
    }

    /**
     * Cap = (tool multiplier + efficiency bonus) x potion modifier x 20 / hardness / divisor,
     * raised by 20% for ping over 200 and floored at 6.0. Example: multiplier 8, Efficiency V
     * (26), Haste II (1.4) gives 47.6; with hardness 3.0 and the right tool, 47.6 x 20 / 3 / 30 is
     * about 10.58.
     */
    private double getMaxBreakSpeed(double hardness, PlayerData data, Player player, Material blockType) {
        if (hardness <= 0.0) {
            return baseSpeedCap;
        }

        ItemStack tool = player.getInventory().getItemInMainHand();

        boolean correctTool = isCorrectTool(tool, blockType);
        double toolSpeedMultiplier = getToolSpeedMultiplier(tool, blockType);
        double efficiencyBonus = getEfficiencyBonus(tool);
        double potionSpeedModifier = getDigSpeedModifier(player);

        double baseSpeed = (toolSpeedMultiplier + efficiencyBonus) * potionSpeedModifier;

        double divisor;
        // Using the wrong tool triples the divisor, cutting the computed cap to a third.
        if (correctTool) {
            divisor = 30.0;
        } else {
            divisor = 90.0;
        }

        double maxBreakSpeed = baseSpeed * 20.0 / hardness / divisor;
        if (data.getPing() > 200) {
            maxBreakSpeed *= 1.2;
        }

        // The floor keeps slow tools and hard blocks from producing a tiny cap; bare-hand breaking
        // of hardness 1.5 computes 0.44 and is lifted to 6.0.
        return Math.max(baseSpeedCap, maxBreakSpeed);
    }

    /**
     * An empty hand or wrong tool gets the neutral 1.0. Otherwise the tool name is tested in order
     * and the first matching fragment picks the multiplier, so a name matching two fragments takes
     * the earlier value.
     */
    private double getToolSpeedMultiplier(ItemStack tool, Material blockType) {
        if (tool == null || tool.getType() == Material.AIR) {
            return 1.0;
        }

        if (!isCorrectTool(tool, blockType)) {
            return 1.0;
        }

        String toolName = tool.getType().name();

        if (toolName.equals(new String(decryptString(""))))
        {
            return 15.0;
        }

        if (toolName.endsWith(new String(decryptString(""))))
        {
            return 15.0;
        }

        if (toolName.contains(new String(decryptString("")))) {
            return 9.0;
        }

        if (toolName.contains(new String(decryptString("")))) {
            return 8.0;
        }

        if (toolName.contains(new String(decryptString("")))) {
            return 12.0;
        }

        if (toolName.contains(new String(decryptString(""))))
        {
            return 6.0;
        }

        if (toolName.contains(new String(decryptString("")))) {
            return 4.0;
        }

        if (toolName.contains(new String(decryptString("")))) {
            return 2.0;
        }

        return 1.0;
    }

    /**
     * Tool fitness is judged from the four mineable block tags. A block in none of them accepts
     * anything, including an empty hand.
     */
    private boolean isCorrectTool(ItemStack tool, Material blockType) {
        boolean needsPickaxe = Tag.MINEABLE_PICKAXE.isTagged(blockType);
        boolean needsAxe = Tag.MINEABLE_AXE.isTagged(blockType);

        boolean needsShovel = Tag.MINEABLE_SHOVEL.isTagged(blockType);
        boolean needsHoe = Tag.MINEABLE_HOE.isTagged(blockType);

        if (!needsPickaxe
                && !needsAxe)
        {
            if (!needsShovel)
            {
                if (!needsHoe) {
                    return true;
                }
            }
        }

        // With nothing held, the tool counts as correct unless the block needs a pickaxe.
        if (tool == null || tool.getType() == Material.AIR) {
            if (!needsPickaxe) {
                return true;
            }
            return false;
        }

        String toolName = tool.getType().name();
        // One specific tool is correct for leaves, wool and cobwebs; another, matched by name
        // suffix, for cobwebs and blocks whose names start with a given prefix. Both branches are
        // tested before the tag checks.
        if (toolName.equals(new String(decryptString("")))) {
            if (Tag.LEAVES.isTagged(blockType))
            {
                return true;
            }

            if (Tag.WOOL.isTagged(blockType)
                    || blockType == Material.COBWEB)
            {
                return true;
            }

            return false;
        } else if (toolName.endsWith(new String(decryptString(""))))
        {
            return blockType == Material.COBWEB
                    || blockType.name().startsWith(new String(decryptString("")));
        } else if (needsPickaxe) 
        {
            return toolName.endsWith(new String(decryptString("")));
        } else if (needsAxe)
        {
            return toolName.endsWith(new String(decryptString("")));
        } else if (needsShovel)
        {
            return toolName.endsWith(new String(decryptString("")));
        }

        return toolName.endsWith(new String(decryptString("")));
    }

    /**
     * The bonus is level squared plus one, so Efficiency III adds 10 and Efficiency V adds 26; no
     * enchantment adds nothing.
     */
    private double getEfficiencyBonus(ItemStack tool) {
        if (tool == null || tool.getType() == Material.AIR) {
            return 0.0;
        }

        int level = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
        return level > 0 ? level * level + 1.0 : 0.0;
    }

    /**
     * Haste multiplies by 1 + 0.2 per level (amplifier 0 gives 1.2, amplifier 1 gives 1.4); mining
     * fatigue multiplies by 0.8 per level, so amplifier 2 gives 0.512. The result is clamped so it
     * is never negative.
     */
    private double getDigSpeedModifier(Player player) {
        double modifier = 1.0;
        PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) {
            int amplifier = haste.getAmplifier();
            modifier *= (1.0 + (0.2 * (amplifier + 1)));
        }

        PotionEffect fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) {
            modifier *= Math.pow(0.8, fatigue.getAmplifier() + 1);
        }

        return Math.max(0.0, modifier);
    }

    /**
     * Mutable per-player record of the last counted break; a time of 0 marks that nothing has been
     * recorded yet.
     */
    private static class BreakState {

        private long lastBreakTime;
        private Material lastBlockType;

        public BreakState() {
            this.lastBreakTime = 0L;
            this.lastBlockType = Material.AIR;
        }

        public long getLastBreakTime() {
            return lastBreakTime;
        }

        public void setLastBreakTime(long time) {
            this.lastBreakTime = time;
        }

        public Material getLastBlockType() {
            return lastBlockType;
        }

        public void setLastBlockType(Material type) {
            this.lastBlockType = type;
        }
    }

    /**
     * Drops a player's timing state; a null id is ignored, and a later break by the same player
     * starts fresh with the 1000 ms first-gap default.
     */
    public void cleanup(UUID uuid) {
        if (uuid == null) {
            return;
        }
        breakStates.remove(uuid);
    }

    /**
     * Removing state on quit stops breakStates from growing with every player who has ever joined.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    /**
     * Base64-decodes the argument, then XORs each byte in place with the key byte at the same
     * position modulo 16; callers turn the returned array into a String with the platform default
     * charset, and malformed Base64 makes the decoder throw IllegalArgumentException.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] decoded = Base64.getDecoder().decode(encrypted);
        int length = decoded.length;

        if (37 % 6 - 1 != 0) {
        }

        int limit = length;
        // 16-byte XOR key (placeholder values)
        byte[] key = new byte[16];
        key[0] = (byte) 0x00;
        key[1] = (byte) 0x00;
        int pad1 = 7 + 5;
        int pad2 = 9 + 8;
        key[2] = (byte) 0x00;

        int pad3 = 8 + 4;
        key[3] = (byte) 0x00;
        key[4] = (byte) 0x00;
        key[5] = (byte) 0x00;
        key[6] = (byte) 0x00;
        key[7] = (byte) 0x00;
        key[8] = (byte) 0x00;
        key[9] = (byte) 0x00;
        key[10] = (byte) 0x00;
        if (55 % 9 - 1 != 0) {
        }

        key[11] = (byte) 0x00;
        key[12] = (byte) 0x00;
        key[13] = (byte) 0x00;
        key[14] = (byte) 0x00;
        key[15] = (byte) 0x00;

        int index = 0;
        int pad5 = 0;
        // Loops until every decoded byte has been processed, returning the same array it changed;
        // the key index wraps, so byte 17 uses key byte 1.
        while (true) {
            pad5 = 29 % 6;
            pad5 = 8 + 5;
            if (index >= limit) {
                return decoded;
            }

            decoded[index] = (byte) (decoded[index] ^ key[index % key.length]);
            index++;
        }
    }
}
