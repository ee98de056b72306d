/*
 * Periodically scans online players for certain potion effects and compares each one against the
 * amplifier levels recorded as trusted in that player's PlayerData. runCycle checks the
 * plugin-wide and per-check switches, then hands each player to EntityTeleporter.runForEntity,
 * which runs checkPlayerPotions for that player. Suspicion builds in a named buffer on PlayerData.
 * An alert is sent once the buffer reaches a threshold, and the buffer is then reset to a lower
 * value rather than cleared.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class PotionEffectCheck {

    private PotionEffectCheck() {}

    public static void runCycle(Main plugin) {
        if (!plugin.anticheatEnabled) return;
        // Both switches must be on; the check name and category strings are built at run time like
        // every other string here.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            EntityTeleporter.runForEntity(plugin, p, () -> checkPlayerPotions(plugin, p));
        }
    }

    private static void checkPlayerPotions(Main plugin, Player p) {
        // Only players PlayerModes reports as survival are checked. Players with no data, or whose
        // data reports a lag spike, are skipped for this cycle.
        if (!PlayerModes.isSurvival(p)) return;
        PlayerData data = plugin.getData(p);
        if (data == null || data.isLagSpiking()) return;
        Collection<PotionEffect> effects = p.getActivePotionEffects();
        // The trusted map is read only after syncTrustedEffects has seen the current effects, so
        // the comparison below uses whatever that sync records.
        data.syncTrustedEffects(effects);
        Map<PotionEffectType, Integer> trusted = data.getTrustedPotionEffects();

        for (PotionEffect effect : effects) {
            PotionEffectType type = effect.getType();
            String name = type.getName();

            // Only effects whose name matches one of eight fixed names go on to the buffer logic;
            // all others are skipped.
            boolean highRisk = name.equals(new String(decryptString(""))) ||
                               name.equals(new String(decryptString(""))) ||
                               name.equals(new String(decryptString(""))) ||
                               name.equals(new String(decryptString(""))) ||
                               name.equals(new String(decryptString(""))) ||
                               name.equals(new String(decryptString(""))) ||
                               name.equals(new String(decryptString(""))) ||
                               name.equals(new String(decryptString("")));

            if (!highRisk) {
                continue;
            }

            Integer trustedAmp = trusted.get(type);
            // An effect with no trusted level adds 4 per cycle. From an empty buffer, the first
            // cycle reaches 4 and the second reaches 8, which is at least 6 and alerts. The buffer
            // then drops to 2, so the next cycle reaches 6 and alerts again.
            if (trustedAmp == null) {
                data.incrementBuffer(new String(decryptString("")), 4.0);
                if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                    // The amplifier is zero-based, so 1 is added to show the effect level.
                    plugin.sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")), name, effect.getAmplifier() + 1), null);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
            } else if (effect.getAmplifier() > trustedAmp) {
                // Each level above the trusted one adds 2 on top of a base of 3. A gap of one
                // level adds 5, which meets the threshold of 5 from an empty buffer and alerts at
                // once, after which the buffer is set to 1.
                int diff = effect.getAmplifier() - trustedAmp;
                data.incrementBuffer(new String(decryptString("")), 3.0 + (diff * 2.0));
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")), name, trustedAmp + 1, effect.getAmplifier() + 1), null);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            } else {
                // Amplifier within the trusted level
                data.decrementBuffer(new String(decryptString("")), 0.5);
            }
        }
    }

    /**
     * Uses the same Base64-then-XOR scheme as the other classes, with its own 16-byte key,
     * overwriting and returning the decoded array.
     */
    private static byte[] decryptString(String encoded) {

        byte[] data = Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        int outLen = 0;
        byte[] key = new byte[keyLen];
        key[0] = (byte) 0x7D;
        key[1] = (byte) 0x53;
        key[2] = (byte) 0x86;
        key[3] = (byte) 0x09;
        key[4] = (byte) 0x27;
        key[5] = (byte) 0x8A;
        key[6] = (byte) 0x07;
        key[7] = (byte) 0x9B;
        key[8] = (byte) 0x6E;
        key[9] = (byte) 0xAD;
        key[10] = (byte) 0xC1;
        key[11] = (byte) 0xDC;
        key[12] = (byte) 0x51;
        key[13] = (byte) 0x20;
        key[14] = (byte) 0xA1;
        key[15] = (byte) 0x89;
        for (int i = 0; i < data.length; i++) {
            data[outLen++] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
