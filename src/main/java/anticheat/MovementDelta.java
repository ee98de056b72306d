/*
 * Collects per-tick movement uncertainty in six one-signed buckets, two per axis, plus the key of
 * the last reason that added to them. Callers feed amounts by direction key, as a horizontal or
 * vertical spread, per axis, or by movement sign. clampTotal caps the buckets, horizontal and
 * vertical read them, and clearTickTransient, copy and resetFrom reset, duplicate or restore the
 * whole state.
 */
package anticheat;

import java.util.Base64;

/**
 * Per-direction movement uncertainty buckets (x, y, z, positive and negative),
 * plus the key of the last reason that added to them.
 */
public final class MovementDelta {

    public double xPos;

    public double xNeg;

    public double yPos;

    public double yNeg;

    public double zPos;

    public double zNeg;
    private String lastReasonKey = new String(decryptString(""));

    public MovementDelta() {
    }

    /**
     * Non-positive amounts and a null direction are ignored, as is an unmatched key, which also
     * leaves lastReasonKey unchanged.
     */
    public void add(String dir, double amount, String reasonKey) {
        if (amount <= 0.0 || dir == null) return;
        int idx;
        // Each encoded key is decoded and compared on every call; the first six select a single
        // bucket, the next two a whole horizontal or vertical group, and the last both groups.
        if (dir.equals(new String(decryptString("oYU=")))) idx = 0;
        else if (dir.equals(new String(decryptString("oIU=")))) idx = 2;
        else if (dir.equals(new String(decryptString("o4U=")))) idx = 4;
        else if (dir.equals(new String(decryptString("oYM=")))) idx = 1;
        else if (dir.equals(new String(decryptString("oIM=")))) idx = 3;
        else if (dir.equals(new String(decryptString("o4M=")))) idx = 5;
        else if (dir.equals(new String(decryptString("sQ==")))) idx = 6;
        else if (dir.equals(new String(decryptString("rw==")))) idx = 7;
        else if (dir.equals(new String(decryptString("uMJD")))) idx = 8;
        else idx = -1;
        switch (idx) {
            case 0 -> xPos += amount;
            case 1 -> xNeg += amount;
            case 2 -> yPos += amount;
            case 3 -> yNeg += amount;
            case 4 -> zPos += amount;
            case 5 -> zNeg += amount;
            // The horizontal group feeds all four x and z buckets by the full amount, so
            // horizontal() rises by that amount.
            case 6 -> { xPos += amount; xNeg += amount; zPos += amount; zNeg += amount; }
            case 7 -> { yPos += amount; yNeg += amount; }
            // Recursing with the horizontal and vertical group keys lets those calls update the
            // reason; the return skips the update below.
            case 8 -> { add(new String(decryptString("sQ==")), amount, reasonKey); add(new String(decryptString("rw==")), amount, reasonKey); return; }
            default -> { return; }
        }
        if (reasonKey != null && !reasonKey.isEmpty()) { this.lastReasonKey = reasonKey; }
    }

    public void addHorizontal(double amount, String reasonKey) {
        add(new String(decryptString("sQ==")), amount, reasonKey);
    }

    public void addVertical(double amount, String reasonKey) {
        add(new String(decryptString("rw==")), amount, reasonKey);
    }

    /**
     * Unlike add, amounts here are not checked for sign, so a negative value lowers the buckets.
     */
    public void addAll(double horizontal, double vertical, double depth, String reasonKey) {
        xNeg += horizontal; xPos += horizontal;

        yNeg += vertical; yPos += vertical;

        zNeg += depth; zPos += depth;

        if (reasonKey != null && !reasonKey.isEmpty()) this.lastReasonKey = reasonKey;
    }

    /**
     * The sign of each delta picks the bucket, and zero counts as positive; e.g. deltaX -0.2 and
     * deltaZ 0.0 feed xNeg and zPos.
     */
    public void addHorizontalDirectional(double deltaX, double deltaZ, double horizontal, String reasonKey) {
        if (horizontal <= 0.0) {
            return;
        }
        if (deltaX >= 0.0) xPos += horizontal;
        else xNeg += horizontal;

        if (deltaZ >= 0.0) zPos += horizontal;
        else zNeg += horizontal;

        if (reasonKey != null && !reasonKey.isEmpty()) {
            this.lastReasonKey = reasonKey;
        }
    }

    /**
     * Caps each bucket separately, not their sum; a negative cap leaves all buckets unchanged.
     */
    public void clampTotal(double maxBuffer) {
        if (maxBuffer < 0.0) {
            return;
        }
        xPos = Math.min(maxBuffer, xPos);
        xNeg = Math.min(maxBuffer, xNeg);

        yPos = Math.min(maxBuffer, yPos);
        yNeg = Math.min(maxBuffer, yNeg);

        zPos = Math.min(maxBuffer, zPos);
        zNeg = Math.min(maxBuffer, zNeg);
    }

    /**
     * Returns the largest of the four x and z buckets, not their sum: xPos 0.1 and zNeg 0.3 give
     * 0.3.
     */
    public double horizontal() {
        double maxNeg = Math.max(this.xPos, this.xNeg);
        double maxPos = Math.max(this.zPos, this.zNeg);
        return Math.max(maxNeg, maxPos);
    }

    public double vertical() {
        return Math.max(this.yPos, this.yNeg);
    }

    public void clearTickTransient() {
        xPos = 0.0;
        xNeg = 0.0;

        yPos = 0.0;
        yNeg = 0.0;

        zPos = 0.0;
        zNeg = 0.0;

        // The reason key goes back to the value it gets at construction.
        lastReasonKey = new String(decryptString(""));
    }

    public String lastReason() {
        return lastReasonKey;
    }

    public MovementDelta copy() {
        MovementDelta t = new MovementDelta();
        t.resetFrom(this);
        return t;
    }

    /**
     * A null source clears this instance instead of copying.
     */
    public void resetFrom(MovementDelta other) {
        if (other == null) {
            clearTickTransient();
            return;
        }
        this.xPos = other.xPos;
        this.xNeg = other.xNeg;

        this.yPos = other.yPos;
        this.yNeg = other.yNeg;

        this.zPos = other.zPos;
        this.zNeg = other.zNeg;
        this.lastReasonKey = other.lastReasonKey;
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key.
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = {-24, -97, 112, 60, 27, -26, 26, 127, -104, -86, 73, 94, 73, 76, -25, -115};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
