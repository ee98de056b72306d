/*
 * Immutable result of a movement deviation check. It holds the measured deviation, the tolerance
 * applied, a mode label, an uncertainty, a world-known flag, the predicted displacement and the
 * ProtectionDomain that left the check unprotected. The shorter constructors fill the predicted
 * values with zero and the domain with NONE. Static factories build zero-deviation verdicts for
 * the default and unprotected cases. unprotectedDomain merges the explicit domain with the older
 * signals, worldKnown and mode, so callers get one answer.
 */
package anticheat;

import java.util.Base64;

public record DeviationVerdict(double deviation, double toleranceUsed, String mode, double uncertainty, boolean worldKnown,
        double predictedDx, double predictedDy, double predictedDz, ProtectionDomain unprotected) {

    /**
     * The canonical constructor maps a null domain to NONE, so unprotected() never returns null.
     */
    public DeviationVerdict(double deviation, double toleranceUsed, String mode, double uncertainty, boolean worldKnown, double predictedDx, double predictedDy, double predictedDz, ProtectionDomain unprotected) {
        this.deviation = deviation;
        this.toleranceUsed = toleranceUsed;
        this.mode = mode;
        this.uncertainty = uncertainty;
        this.worldKnown = worldKnown;
        this.predictedDx = predictedDx;
        this.predictedDy = predictedDy;
        this.predictedDz = predictedDz;
        this.unprotected = unprotected == null ? ProtectionDomain.NONE : unprotected;
    }

    public DeviationVerdict(double deviation, double toleranceUsed) {
        // Uses a decoded default mode label, assumes the world is known and leaves uncertainty at
        // zero.
        this(deviation, toleranceUsed, new String(decryptString("lfBedRlJ")), 0.0, true, 0.0, 0.0, 0.0, ProtectionDomain.NONE);
    }

    public DeviationVerdict(double deviation, double toleranceUsed, String mode, double uncertainty, boolean worldKnown) {
        this(deviation, toleranceUsed, mode, uncertainty, worldKnown, 0.0, 0.0, 0.0, ProtectionDomain.NONE);
    }

    public DeviationVerdict(double deviation, double toleranceUsed, String mode, double uncertainty, boolean worldKnown, double predictedDx, double predictedDy, double predictedDz) {
        this(deviation, toleranceUsed, mode, uncertainty, worldKnown, predictedDx, predictedDy, predictedDz, ProtectionDomain.NONE);
    }

    /**
     * Records cannot be changed, so this copies every field and swaps only the three predicted
     * components.
     */
    public DeviationVerdict withPredicted(double dx, double dy, double dz) {
        return new DeviationVerdict(this.deviation, this.toleranceUsed, this.mode, this.uncertainty, this.worldKnown, dx, dy, dz, this.unprotected);
    }

    /**
     * Zero deviation and tolerance, world known, domain NONE, and a decoded mode label that
     * unprotected(NONE) also uses.
     */
    public static DeviationVerdict clean() {
        return new DeviationVerdict(0.0, 0.0, new String(decryptString("mPNJeRY=")), 0.0, true, 0.0, 0.0, 0.0, ProtectionDomain.NONE);
    }

    public static DeviationVerdict unprotected(ProtectionDomain domain) {
        ProtectionDomain safe = domain == null ? ProtectionDomain.NONE : domain;
        // NONE and UNKNOWN_WORLD get decoded labels; any other domain uses its lowercased constant
        // name, so a constant FOO becomes "foo", with case rules taken from the default locale.
        String mode = switch (safe) {
            case NONE -> new String(decryptString("mPNJeRY="));
            case UNKNOWN_WORLD -> new String(decryptString("jvFHdhdSavrc3y8L0w=="));
            default -> safe.name().toLowerCase();
        };
        // Only UNKNOWN_WORLD clears worldKnown; every verdict from this factory has uncertainty
        // 1.0 and zero deviation.
        boolean worldKnown = safe != ProtectionDomain.UNKNOWN_WORLD;
        return new DeviationVerdict(0.0, 0.0, mode, 1.0, worldKnown, 0.0, 0.0, 0.0, safe);
    }

    public static DeviationVerdict unknownWorld() {
        return unprotected(ProtectionDomain.UNKNOWN_WORLD);
    }

    public ProtectionDomain unprotectedDomain() {
        if (unprotected != ProtectionDomain.NONE) return unprotected;
        // Verdicts built without a domain still report UNKNOWN_WORLD when worldKnown is false or
        // the mode equals that domain's label; new DeviationVerdict(1.2, 0.5, m, 0, false) returns
        // UNKNOWN_WORLD.
        return (!worldKnown || new String(decryptString("jvFHdhdSavrc3y8L0w==")).equals(mode)) ? ProtectionDomain.UNKNOWN_WORLD : ProtectionDomain.NONE;
    }

    public boolean isUnprotected() {
        return unprotectedDomain() != ProtectionDomain.NONE;
    }

    public double deviation() {
        return deviation;
    }

    public double toleranceUsed() {
        return toleranceUsed;
    }

    public String mode() {
        return mode;
    }

    public double uncertainty() {
        return uncertainty;
    }

    public boolean worldKnown() {
        return worldKnown;
    }

    public double predictedDx() {
        return predictedDx;
    }

    public double predictedDy() {
        return predictedDy;
    }

    public double predictedDz() {
        return predictedDz;
    }

    public ProtectionDomain unprotected() {
        return unprotected;
    }

    /**
     * Same Base64-then-XOR scheme as in BoatProximity, with a different 16-byte key.
     */
    private static byte[] decryptString(String b64) {
        byte[] d = Base64.getDecoder().decode(b64);
        byte[] k = new byte[]{-5, -97, 44, 24, 120, 37, 4, -41, -85, -80, 93, 103, -73, 23, -16, 54};
        for (int i = 0; i < d.length; i++) d[i] ^= k[i % k.length];
        return d;
    }
}
