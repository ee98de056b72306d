package anticheat;

/**
 * Replays a recorded MovementFixture through the default checks, one tick at a
 * time, threading the {@code after} state of each tick into the {@code before}
 * state of the next, and collects offset and aim statistics.
 */
public final class ReplaySimulator {

    private ReplaySimulator() {}

    /**
     * Aggregated stats from a replay run.
     */
    public static final class ReplayStats {
        public int ticks;
        public int records;
        public double maxHorizontalOffset;
        public double maxVerticalOffset;
        public double aimScore;
        public String fixtureName;
    }

    /**
     * Walk the fixture, threading {@code after} forward, accumulating offsets and
     * the aim-consistency score.
     */
    public static ReplayStats run(MovementFixture fixture) {
        ReplayStats s = new ReplayStats();
        if (fixture == null) return s;
        int n = fixture.length();
        if (n < 2) {
            s.fixtureName = fixture.name;
            return s;
        }

        ReplayStats out = run(fixture.x, fixture.y, fixture.z, fixture.yaw, fixture.pitch,
            fixture.time, fixture.onGround);
        out.fixtureName = fixture.name;
        return out;
    }

    /**
     * Run flat arrays without ground flags; every sample counts as not on the ground.
     */
    public static ReplayStats run(double[] x, double[] y, double[] z,
                                  float[] yaw, float[] pitch,
                                  long[] timeMs) {
        return run(x, y, z, yaw, pitch, timeMs, null);
    }

    public static ReplayStats run(double[] x, double[] y, double[] z,
                                  float[] yaw, float[] pitch,
                                  long[] timeMs,
                                  boolean[] onGround) {
        ReplayStats s = new ReplayStats();
        if (x == null || y == null || z == null || yaw == null || pitch == null || timeMs == null) return s;
        int n = Math.min(x.length, Math.min(y.length, Math.min(z.length,
                Math.min(yaw.length, Math.min(pitch.length, timeMs.length)))));
        if (onGround != null) n = Math.min(n, onGround.length);
        if (n < 2) return s;

        PlayerState state = new PlayerState();
        // Fresh registry with the default checks and no plugin instance.
        CheckRegistry2 registry = new CheckRegistry2(null);
        registry.registerDefaults();

        // Yaw / pitch deltas accumulated for the aim-consistency scoring.
        java.util.List<Float> yawDeltas = new java.util.ArrayList<Float>();
        java.util.List<Float> pitchDeltas = new java.util.ArrayList<Float>();

        for (int i = 1; i < n; i++) {
            boolean isOnGround = onGround != null && onGround[i];
            PlayerInput input = new PlayerInput(
                x[i], y[i], z[i], yaw[i], pitch[i],
                isOnGround,
                true, true,
                timeMs[i],
                0, 0,
                false);
            double dx = x[i] - x[i - 1];
            double dy = y[i] - y[i - 1];
            double dz = z[i] - z[i - 1];
            TrafficContext ctx = MovementTickProcessor.assemble(
                input, state, dx, dy, dz,
                DeviationVerdict.unknownWorld(),
                false, false, false, null);
            registry.dispatchPostPrediction(ctx);
            registry.dispatchRotation(ctx);

            MovementRecord.from(ctx);
            s.ticks++; s.records++;

            s.maxHorizontalOffset = Math.max(s.maxHorizontalOffset,
                Math.hypot(ctx.offsetX(), ctx.offsetZ()));
            s.maxVerticalOffset = Math.max(s.maxVerticalOffset, ctx.offsetY());

            // Yaw delta wrapped into the -180..180 range.
            float dyaw = (float) Math.abs(normalizeAngle(yaw[i] - yaw[i - 1]));
            float dpit = Math.abs(pitch[i] - pitch[i - 1]);
            yawDeltas.add(dyaw);
            pitchDeltas.add(dpit);

            // Advance state.
            state = ctx.after();
        }

        s.aimScore = AimConsistencyCheck.scoreReplay(yawDeltas, pitchDeltas);
        return s;
    }

    private static double normalizeAngle(double angle) {
        angle %= 360.0;
        if (angle >= 180.0) angle -= 360.0;
        if (angle < -180.0) angle += 360.0;
        return angle;
    }
}
