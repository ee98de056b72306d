/*
 * Holds a named tick-by-tick movement trace as parallel arrays (position, rotation, ground and
 * sprint flags, time) and builds synthetic traces for replay tests. Each generator produces at
 * least two ticks spaced 50 ms apart, integrating a velocity step by step from a fixed start
 * position. The constructor keeps the arrays it is given, while fromArrays copies them first.
 * Consumers such as ReplayAnalyzer.run read entries only up to length().
 */
package anticheat;

import java.util.Arrays;
import java.util.Base64;

public final class MovementFixture {
    public final String name;
    public final double[] x;
    public final double[] y;
    public final double[] z;
    public final float[] yaw;
    public final float[] pitch;
    public final boolean[] onGround;
    public final boolean[] sprinting;
    public final long[] time;

    /**
     * The arrays are stored as given without copying, so caller and fixture share them; fromArrays
     * gives independent copies.
     */
    public MovementFixture(String name, double[] x, double[] y, double[] z, float[] yaw, float[] pitch, boolean[] onGround, boolean[] sprinting, long[] time) {
        this.name = name != null ? name : new String(decryptString(""));
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
        this.sprinting = sprinting;
        this.time = time;
    }

    /**
     * Usable tick count is the shortest of the non-null position, rotation and time arrays, or 0
     * when x is null. onGround and sprinting are not counted, so they may be shorter than this
     * length.
     */
    public int length() {
        if (x == null) return 0;
        int len = x.length;
        if (y != null) len = Math.min(len, y.length);
        if (z != null) len = Math.min(len, z.length);
        if (yaw != null) len = Math.min(len, yaw.length);
        if (pitch != null) len = Math.min(len, pitch.length);
        if (time != null) len = Math.min(len, time.length);
        return len;
    }

    /**
     * Ground sprint along +z. Each tick adds the acceleration from
     * MovementPhysics.groundAcceleration and then multiplies by friction 0.546, so speed climbs
     * toward accel*0.546/(1-0.546). Tick 0 stays at the origin.
     */
    public static MovementFixture legitimateGroundSprint(int ticks) {
        // A single tick would give no step to compare, so the count is raised to at least 2; every
        // generator here does the same.
        int n = Math.max(2, ticks);
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        float[] yaw = new float[n];
        float[] pitch = new float[n];
        boolean[] ground = new boolean[n];
        boolean[] sprint = new boolean[n];
        long[] time = new long[n];
        double vel = 0;
        double pz = 0;
        double accel = MovementPhysics.groundAcceleration(0.1, 0.6, true);
        // The float literal widened to double is not exactly the double 0.546.
        double slip = 0.546f;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                vel += accel;
                vel *= slip;
                pz += vel;
            }
            x[i] = 0;
            y[i] = 64;
            z[i] = pz;
            yaw[i] = 0;
            pitch[i] = 0;
            ground[i] = true;
            sprint[i] = true;
            // Timestamps advance 50 ms per tick, the spacing ReplayAnalyzer counts as one tick.
            time[i] = i * 50L;
        }
        return new MovementFixture(new String(decryptString("")), x, y, z, yaw, pitch, ground, sprint, time);
    }

    /**
     * Free fall from y 80: each tick subtracts 0.08 and then applies drag 0.98. E.g. tick 1 moves
     * by about -0.0784 and tick 2 by about -0.155.
     */
    public static MovementFixture legitimateAirFall(int ticks) {
        int n = Math.max(2, ticks);
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        float[] yaw = new float[n];
        float[] pitch = new float[n];
        boolean[] ground = new boolean[n];
        boolean[] sprint = new boolean[n];
        long[] time = new long[n];
        double vy = 0;
        double py = 80;
        int i = 0;
        while (i < n) {
            if (i > 0) {
                vy -= 0.08;
                vy *= 0.98f;
                py += vy;
            }
            x[i] = 0;
            y[i] = py;
            z[i] = 0;
            yaw[i] = 0;
            pitch[i] = 10;
            ground[i] = false;
            sprint[i] = false;
            time[i] = i * 50L;
            i++;
        }
        return new MovementFixture(new String(decryptString("")), x, y, z, yaw, pitch, ground, sprint, time);
    }

    /**
     * Moves 0.95 blocks along +x every tick at constant speed with yaw 90, a step above
     * ReplayAnalyzer's 0.9 maxHorizontalSpeed default.
     */
    public static MovementFixture impossibleHorizontalBurst(int ticks) {
        int n = Math.max(2, ticks);
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        float[] yaw = new float[n];
        float[] pitch = new float[n];
        boolean[] ground = new boolean[n];
        boolean[] sprint = new boolean[n];
        long[] time = new long[n];
        for (int i = 0; i < n; i++) {
            x[i] = i * 0.95;
            y[i] = 64;
            z[i] = 0;
            yaw[i] = 90;
            pitch[i] = 0;
            ground[i] = true;
            sprint[i] = true;
            time[i] = i * 50L;
        }
        return new MovementFixture(new String(decryptString("")), x, y, z, yaw, pitch, ground, sprint, time);
    }

    /**
     * Walk along +z: the ground acceleration for 0.4 is scaled by a further 0.4 and damped by
     * 0.364 each tick, so speed settles near accel*0.364/(1-0.364).
     */
    public static MovementFixture legitimateHoneyWalk(int ticks) {
        int n = Math.max(2, ticks);
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        float[] yaw = new float[n];
        float[] pitch = new float[n];
        boolean[] ground = new boolean[n];
        boolean[] sprint = new boolean[n];
        long[] time = new long[n];
        double vz = 0;
        double pz = 0;
        double accel = MovementPhysics.groundAcceleration(0.1, 0.4, false) * 0.4;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                vz += accel;
                vz *= 0.364f;
                pz += vz;
            }
            x[i] = 0;
            y[i] = 64;
            z[i] = pz;
            yaw[i] = 0;
            pitch[i] = 0;
            ground[i] = true;
            sprint[i] = false;
            time[i] = i * 50L;
        }
        return new MovementFixture(new String(decryptString("")), x, y, z, yaw, pitch, ground, sprint, time);
    }

    /**
     * Starts at velocity 0.1, and each tick multiplies by 0.9 and then adds 0.04. Speed goes 0.13
     * on tick 1 and rises toward 0.04/(1-0.9) = 0.4 blocks per tick; every frame is marked off the
     * ground.
     */
    public static MovementFixture legitimateBoatCruise(int ticks) {
        int n = Math.max(2, ticks);
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        float[] yaw = new float[n];
        float[] pitch = new float[n];
        boolean[] ground = new boolean[n];
        boolean[] sprint = new boolean[n];
        long[] time = new long[n];
        double vz = 0.1;
        double pz = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                vz *= 0.9;
                vz += 0.04;
                pz += vz;
            }
            x[i] = 0;
            y[i] = 62;
            z[i] = pz;
            yaw[i] = 0;
            pitch[i] = 0;
            ground[i] = false;
            sprint[i] = false;
            time[i] = i * 50L;
        }
        return new MovementFixture(new String(decryptString("")), x, y, z, yaw, pitch, ground, sprint, time);
    }

    /**
     * Each array is copied with nulls passed through, so later changes to the caller's arrays do
     * not reach the fixture.
     */
    public static MovementFixture fromArrays(String name, double[] x, double[] y, double[] z, float[] yaw, float[] pitch, boolean[] onGround, boolean[] sprinting, long[] time) {
        return new MovementFixture(
                name,
                copyDoubles(x),
                copyDoubles(y),
                copyDoubles(z),
                copyFloats(yaw),
                copyFloats(pitch),
                onGround == null ? null : Arrays.copyOf(onGround, onGround.length),
                sprinting == null ? null : Arrays.copyOf(sprinting, sprinting.length),
                copyLongs(time));
    }

    private static double[] copyDoubles(double[] src) {
        return src == null ? null : Arrays.copyOf(src, src.length);
    }

    private static float[] copyFloats(float[] src) {
        return src == null ? null : Arrays.copyOf(src, src.length);
    }

    private static long[] copyLongs(long[] src) {
        return src == null ? null : Arrays.copyOf(src, src.length);
    }

    /**
     * Base64-decodes the argument, then XORs each byte with the 16-byte key, repeating the key
     * every 16 bytes.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < len; i = i + 1) {
            data[i] = (byte)(data[i] ^ key[i % 16]);
        }
        return data;
    }
}
