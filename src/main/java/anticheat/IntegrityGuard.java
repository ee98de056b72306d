/*
 * Holds a random AES key for each instance, used to encrypt and decrypt strings, plus runtime
 * checks that set one shared tampered flag. The constructor creates the key, sets the state marker
 * and starts a repeating async task that calls performRuntimeCheck. Every hundredth call compares
 * the marker and inspects the JVM input arguments. Failed checks, bad ciphertext and environment
 * problems go through triggerSecurityBreach, which logs a hash of the reason only on the call that
 * first sets the flag. isTamperingDetected reports the flag.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IntegrityGuard {

    private final Main plugin;
    private final AtomicBoolean tampered = new AtomicBoolean(false);
    /**
     * The key is 32 random bytes made in the constructor and kept only in memory, so only this
     * instance can decrypt what it encrypted.
     */
    private final byte[] key;
    private final SecureRandom random;

    private final AtomicInteger breachCount = new AtomicInteger(0);
    private volatile long stateMarker;

    private static final int CHECK_INTERVAL = 100;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final String CIPHER_TRANSFORM = "AES/GCM/NoPadding";
    private static final String PREFIX = "gcm:";

    private int checkCounter = 0;
    /**
     * stateMarker is set to this value only in the constructor. Any difference seen later sets the
     * tampered flag.
     */
    private static final long EXPECTED_MARKER = -7046029254386353131L;

    public IntegrityGuard(Main plugin) {
        this.plugin = plugin;
        this.random = new SecureRandom();
        this.key = generateKey();
        this.stateMarker = EXPECTED_MARKER;

        startChecks();
    }

    private byte[] generateKey() {
        byte[] k = new byte[32];
        random.nextBytes(k);
        return k;
    }

    private void startChecks() {
        scheduleChecks();
    }

    public String encryptString(String plaintext) {
        try {
            // A new random 12-byte IV for each call means equal plaintexts give different outputs.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(new String(xorDecode("")));
            SecretKeySpec skeySpec = new SecretKeySpec(key, new String(xorDecode("")));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            // Layout is IV followed by ciphertext with its 16-byte tag. Example: "ab" becomes 12 +
            // 2 + 16 = 30 bytes, which is 40 Base64 characters after the prefix.
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);

            return PREFIX + Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            triggerSecurityBreach(new String(xorDecode("")));
            return null;
        }
    }

    public String decryptString(String encrypted) {
        try {
            // A null value or a missing prefix is rejected before any decoding.
            if (encrypted == null || !encrypted.startsWith(new String(xorDecode("")))) {
                triggerSecurityBreach(new String(xorDecode("")));
                return null;
            }

            byte[] decoded = Base64.getDecoder().decode(encrypted.substring(new String(xorDecode("")).length()));
            // Input of 12 bytes or fewer can't hold both an IV and ciphertext.
            if (decoded.length <= IV_LENGTH) {
                triggerSecurityBreach(new String(xorDecode("")));
                return null;
            }

            byte[] iv = new byte[IV_LENGTH];
            byte[] ciphertext = new byte[decoded.length - IV_LENGTH];
            System.arraycopy(decoded, 0, iv, 0, iv.length);
            System.arraycopy(decoded, iv.length, ciphertext, 0, ciphertext.length);

            Cipher cipher = Cipher.getInstance(new String(xorDecode("")));
            SecretKeySpec skeySpec = new SecretKeySpec(key, new String(xorDecode("")));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(TAG_BITS, iv));
            // GCM checks the tag here. Bad Base64 or a wrong tag throws and is caught below as a
            // breach.
            byte[] original = cipher.doFinal(ciphertext);

            return new String(original, StandardCharsets.UTF_8);
        } catch (Exception e) {
            triggerSecurityBreach(new String(xorDecode("")));
            return null;
        }
    }

    public void performRuntimeCheck() {
        checkCounter++;
        // Only every CHECK_INTERVAL-th call does the real work. At the 20L timer period, checks
        // run on calls 100, 200, and so on.
        if (checkCounter % CHECK_INTERVAL != 0)
            return;

        verifyMarker();
        checkJvmArguments();
    }

    private void checkJvmArguments() {
        java.lang.management.RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // The argument list is flattened with toString, so a match can span or sit inside any
        // single argument.
        String args = runtime.getInputArguments().toString();

        if (args.contains(new String(xorDecode(""))))
            triggerSecurityBreach(new String(xorDecode("")));
    }

    public void verifyEnvironment() {
        try {
            String javaVersion = System.getProperty(new String(xorDecode("")));
            // Each property that is null or empty triggers a breach. A SecurityException while
            // reading also counts.
            if (javaVersion == null || javaVersion.isEmpty())
                triggerSecurityBreach(new String(xorDecode("")));

            String osName = System.getProperty(new String(xorDecode("")));
            if (osName == null || osName.isEmpty())
                triggerSecurityBreach(new String(xorDecode("")));

            if (System.getProperty(new String(xorDecode(""))) == null)
                triggerSecurityBreach(new String(xorDecode("")));

        } catch (SecurityException e) {
            triggerSecurityBreach(new String(xorDecode("")));
        }
    }

    private void scheduleChecks() {
        // Runs off the main thread with arguments 20L and 20L. Exceptions are counted in
        // breachCount rather than passed on to the scheduler.
        EntityTeleporter.runAsyncTimer(plugin, () -> {
            try {
                performRuntimeCheck();
            } catch (Exception e) {
                recordFailure();
            }
        }, 20L, 20L);
    }

    private void recordFailure() {
        breachCount.incrementAndGet();
    }

    public void triggerSecurityBreach(String checkId) {
        // compareAndSet lets only the call that flips the flag log. If the marker check set the
        // flag first, no reason is ever logged.
        if (tampered.compareAndSet(false, true)) {
            // Only a hash of the reason is logged
            plugin.getLogger().warning("[NovaAC] Integrity warning: " + hashReason(checkId));
        }
    }

    private String hashReason(String s) {
        long h = 1515138075; // seed
        for (char c : s.toCharArray()) {
            // (h << 5) - h is 31·h, so this is a 31-multiplier rolling hash that wraps on long
            // overflow. For "a" it gives 1515138075·31 + 97 = 46969280422 before the hex
            // conversion.
            h = (h << 5) - h + c;
        }
        return Long.toHexString(h);
    }

    private void markTampered() {
        tampered.set(true);
    }

    public boolean isTamperingDetected() {
        // A changed marker also latches the flag, so the result stays true even if the marker were
        // restored.
        if (stateMarker != EXPECTED_MARKER) {
            tampered.set(true);
            return true;
        }
        return tampered.get();
    }

    private boolean verifyMarker() {
        long expected = EXPECTED_MARKER;
        long actual = stateMarker;
        // The XOR is zero exactly when both values are equal.
        long xor = expected ^ actual;
        if (xor != 0L) {
            tampered.set(true);
            return false;
        }
        return true;
    }

    public byte[] obfuscateData(byte[] data, long seed) {
        byte[] result = new byte[data.length];
        // Each output byte is the input XORed with a fresh 0–255 mask from a SecureRandom built
        // from an empty seed array. The output has the same length as the input.
        SecureRandom rng = new SecureRandom(new byte[0]);

        for (int i = 0; i < data.length; i++) {
            byte mask = (byte) rng.nextInt(256);
            result[i] = (byte) (data[i] ^ mask);
        }
        return result;
    }

    public void verifyCallStack() {
        verifyMarker();
    }

    /**
     * XOR decoding helper for obfuscated strings.
     */
    private static byte[] xorDecode(String v) {
        // Base64-decodes, then XORs byte i with key byte i % 16. Callers turn the result into
        // Strings with the default charset.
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
