/*
 * Mutable snapshot of one predicted movement: velocity, position, yaw, inputs and a branch label.
 * copyFrom duplicates a state. computeQuantizedKey hashes velocity, yaw and inputs into
 * quantizedKey, which equals and hashCode rely on, so the key must be computed before states are
 * compared or stored in hash collections.
 */
package anticheat;

public final class MovementState {
    public double velX, velY, velZ;
    public double posX, posY, posZ;
    public float  yaw;
    public int    forward;
    public int    strafe;
    public boolean jump;
    public boolean sneak;
    public boolean sprint;
    public String  branchIdentifier;
    public long    quantizedKey;

    public void reset() {
        velX = velY = velZ = 0.0D;
        posX = posY = posZ = 0.0D;
        yaw = 0.0F;
        forward = strafe = 0;
        jump = sneak = sprint = false;
        branchIdentifier = null;
        quantizedKey = 0L;
    }

    public void copyFrom(MovementState other) {
        // A null source resets this state to zeros instead of failing.
        if (other == null) { reset(); return; }
        this.velX = other.velX; this.velY = other.velY; this.velZ = other.velZ;
        this.posX = other.posX; this.posY = other.posY; this.posZ = other.posZ;
        this.yaw  = other.yaw;
        this.forward = other.forward; this.strafe = other.strafe;
        this.jump = other.jump; this.sneak = other.sneak; this.sprint = other.sprint;
        this.branchIdentifier = other.branchIdentifier;
        this.quantizedKey = other.quantizedKey;
    }

    /**
     * Velocity is rounded to eps steps and yaw to hundredths, while position and branch label are
     * left out, so states differing only there share a key. For example, eps 0.001 maps velY
     * 0.0784 to 78.
     */
    public long computeQuantizedKey(double eps) {
        long qx   = Math.round(velX / eps);
        long qy   = Math.round(velY / eps);
        long qz   = Math.round(velZ / eps);
        long qyaw = Math.round(yaw * 100.0F);
        long packed = 0L;
        // Adding 2 fits forward and strafe values from -2 to 5 into three bits each; the three
        // flags fill bits 6 to 8.
        packed |= (forward + 2L) | ((strafe + 2L) << 3);
        packed |= ((long)(jump  ? 1 : 0) << 6);
        packed |= ((long)(sneak ? 1 : 0) << 7);
        packed |= ((long)(sprint? 1 : 0) << 8);
        quantizedKey = (qx * 73856093L) ^ (qy * 19349663L) ^ (qz * 83492791L)
                ^ (qyaw * 49979687L) ^ (packed * 3141592653589793L);
        return quantizedKey;
    }

    /**
     * Equality compares only the stored key, so states with matching keys are equal even when
     * their positions differ.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MovementState)) return false;
        return this.quantizedKey == ((MovementState) o).quantizedKey;
    }

    @Override public int hashCode() { return Long.hashCode(quantizedKey); }
}
