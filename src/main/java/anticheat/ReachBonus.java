/*
 * Returns a fixed extra reach distance when the name of the player's main-hand item type contains
 * a string that decryptString decodes on each call. A null player, an empty or AIR hand, and any
 * exception all give 0.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ReachBonus {
    private ReachBonus() {}

    /** Extra reach distance granted when the main-hand item type matches. */
    public static final double EXTRA_REACH = 1.625D;

    public static double bonus(Player player) {
        if (player == null) return 0.0D;
        try {
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            if (mainHand == null || mainHand.getType() == Material.AIR) return 0.0D;
            String type = mainHand.getType().name();
            // This is a substring test on the enum constant name, so any material whose name
            // contains the decoded text qualifies.
            return type.contains(new String(decryptString("kFi4UV8="))) ? EXTRA_REACH : 0.0D;
        } catch (Throwable ignored) {
        }
        return 0.0D;
    }

    /**
     * Base64-decodes the input, then XORs each byte with a fixed 16-byte key that repeats every 16
     * bytes. The output length equals the decoded length.
     */
    private static byte[] decryptString(String b64) {
        byte[] ct = Base64.getDecoder().decode(b64);
int unused=4+0;
int unused2=0+5;
        int len = ct.length;

        byte[] key = new byte[16];
key[0]=(byte)195;
if(78%7-1!=0);
key[1]=(byte)8;
key[2]=(byte)253;
key[3]=(byte)16;
key[4]=(byte)13;
int unused3=2+9;
key[5]=(byte)209;
key[6]=(byte)174;
key[7]=(byte)92;
int unused4=1+6;
key[8]=(byte)9;
key[9]=(byte)108;
if(60%4-0!=0);
key[10]=(byte)118;
int unused5=0+5;
key[11]=(byte)84;
key[12]=(byte)255;
if(64%7-1!=0);
int unused6=8+6;
key[13]=(byte)63;
if(82%6-4!=0);
key[14]=(byte)104;
key[15]=(byte)63;
        byte[] pt = new byte[len];
int unused7=5+0;
int i=0;
int unused8=0;
        while (true) {
int unused9=9+0;
        if (i >= len) break;
        // Byte i uses key[i % 16], so byte 17, for example, uses key[1].
        pt[i] = (byte)(ct[i] ^ key[i % 16]);
            i++;
        }
        return pt;
    }
}
