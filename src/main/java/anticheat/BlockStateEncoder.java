/*
 * Turns a packetevents global block-state id into the int built by BlockStatePacker: encode looks
 * up the state, maps its type name to a Bukkit Material through findMaterial, and passes that
 * material with the state's text form to the packer. Any lookup miss or thrown error yields 0.
 */
package anticheat;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

import java.util.Base64;
import java.util.Locale;

import org.bukkit.Material;

public final class BlockStateEncoder {

    private BlockStateEncoder() {}

    /**
     * Returns 0 when the id has no state, the state has no type or no Material matches; catching
     * Throwable also turns errors from the lookup or the packer into 0.
     */
    public static int encode(int globalId) {
        try {
            WrappedBlockState state = WrappedBlockState.getByGlobalId(globalId);
            if (state == null || state.getType() == null) return 0;
            Material material = findMaterial(state.getType().getName());
            if (material == null) return 0;
            return BlockStatePacker.fromStateText(material, String.valueOf(state));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Material findMaterial(Object typeName) {
        if (typeName == null) return null;
        String raw = typeName.toString();
        try {
            // Calls a no-argument method, named by the decoded string, on the name object; a
            // non-null result replaces the toString text, and a missing method keeps it.
            Object key = typeName.getClass().getMethod(new String(decryptString(""))).invoke(typeName);
            if (key != null) raw = key.toString();
        } catch (ReflectiveOperationException ignored) {
        }
        // Strip a namespace prefix such as "minecraft:"
        int colon = raw.indexOf(':');
        if (colon >= 0) raw = raw.substring(colon + 1);
        // Example: "minecraft:oak_stairs" becomes "OAK_STAIRS"; Locale.ROOT keeps upper-casing
        // independent of the default locale, and an unknown name gives null.
        return Material.getMaterial(raw.toUpperCase(Locale.ROOT));
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        byte[] key = new byte[] { 53, (byte) 208, 120, (byte) 246, 23, (byte) 193,
                (byte) 135, (byte) 178, 126, (byte) 164, 98, (byte) 206, (byte) 207, (byte) 187, 113, 83 };
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % keyLen];
        return data;
    }
}
