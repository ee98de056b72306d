/*
 * Mutable per-player physics state: position, rotation, velocity, movement flags, tick and
 * transaction counters and a residual vector. copy and resetFrom duplicate every field, applyDelta
 * advances the position and records the step as velocity, and captureClient overwrites position
 * from a client report and marks the state initialized, which StateHistory requires before it will
 * store a frame.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PlayerState {
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public double velX;
    public double velY;
    public double velZ;
    public boolean onGround;
    /**
     * Every new instance, including each one made by copy(), decodes this default before resetFrom
     * overwrites it; the bytes become a String in the platform default charset.
     */
    public String pose = new String(decryptString("qMtSAozznN8="));
    public boolean sneaking;
    public boolean sprinting;
    public boolean swimming;
    public boolean gliding;
    public boolean riptiding;
    public boolean inVehicle;
    public int tickIndex;
    public int lastTransactionConfirmed;
    public boolean initialized;
    public double residualX;
    public double residualY;
    public double residualZ;

    /**
     * Copying goes through resetFrom, so a field added to this class must also be added there, or
     * copies will keep its default.
     */
    public PlayerState copy() {
        PlayerState out = new PlayerState();
        out.resetFrom(this);
        return out;
    }

    /**
     * Velocity is replaced by the step, not added to it: on x = 5, applyDelta(0.1, 0, 0) makes x
     * 5.1 and velX 0.1 whatever velX was before.
     */
    public void applyDelta(double dx, double dy, double dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
        this.velX = dx;
        this.velY = dy;
        this.velZ = dz;
    }

    public void resetFrom(PlayerState source) {
        // A null source leaves this state unchanged instead of throwing.
        if (source == null) return;
        this.x = source.x;
        this.y = source.y;
        this.z = source.z;
        this.yaw = source.yaw;
        this.pitch = source.pitch;
        this.velX = source.velX;
        this.velY = source.velY;
        this.velZ = source.velZ;
        this.onGround = source.onGround;
        this.pose = source.pose;
        this.sneaking = source.sneaking;
        this.sprinting = source.sprinting;
        this.swimming = source.swimming;
        this.gliding = source.gliding;
        this.riptiding = source.riptiding;
        this.inVehicle = source.inVehicle;
        this.tickIndex = source.tickIndex;
        this.lastTransactionConfirmed = source.lastTransactionConfirmed;
        this.initialized = source.initialized;
        this.residualX = source.residualX;
        this.residualY = source.residualY;
        this.residualZ = source.residualZ;
    }

    /**
     * Velocity, pose and the movement flags keep their values; the residuals reset to zero because
     * the client position becomes the new reference.
     */
    public void captureClient(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
        this.initialized = true;
        this.residualX = 0.0;
        this.residualY = 0.0;
        this.residualZ = 0.0;
    }

    public void setResidual(double dx, double dy, double dz) {
        this.residualX = dx;
        this.residualY = dy;
        this.residualZ = dz;
    }

    /**
     * Y is ignored: a residual of (3, 9, 4) gives 5.
     */
    public double residualHorizontal() {
        return Math.hypot(this.residualX, this.residualZ);
    }

    // XOR-decodes a Base64 string with a repeating 16-byte key
    private static byte[] decryptString(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (bs[i] ^ key[i % 16]);
        }
        return bs;
    }
}
