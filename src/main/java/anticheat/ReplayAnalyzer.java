package anticheat;

import java.util.ArrayList;

public final class ReplayAnalyzer {
    public static final class DeviationStats {
        public int ticks;
        public double sumHorizontalDeviation;
        public double sumVerticalDeviation;
        public double maxHorizontalDeviation;
        public double maxVerticalDeviation;
        public double maxClientHorizontal;
        public double maxPredictedHorizontal;
        public double aimScore;
    }

    private ReplayAnalyzer() {
    }

    public static DeviationStats run(MovementFixture fixture) {
        DeviationStats stats = new DeviationStats();

        if (fixture == null) return stats;
        int len = fixture.length();
        if (len < 2) return stats;

        double predVX = 0, predVY = 0, predVZ = 0;
        for (int i = 1; i < len; i++) {
            double dxClient = fixture.x[i] - fixture.x[i - 1];
            double dyClient = fixture.y[i] - fixture.y[i - 1];
            double dzClient = fixture.z[i] - fixture.z[i - 1];

            boolean onGround = fixture.onGround != null && fixture.onGround[i - 1];
            boolean sprinting = fixture.sprinting == null || fixture.sprinting[i - 1];

            float yaw = fixture.yaw != null ? fixture.yaw[i] : 0f;
            int forward = 0, strafe = 0;
            double horiz = Math.hypot(dxClient, dzClient);
            if (horiz > 0.0001) {
                double rad = Math.toRadians(yaw);
                double sin = -Math.sin(rad);
                double cos = Math.cos(rad);
                double localZ = dxClient * sin + dzClient * cos;
                double localX = dxClient * cos - dzClient * sin;
                if (localZ > 0.02) forward = 1;
                else if (localZ < -0.02) forward = -1;
                if (localX > 0.02) strafe = 1;
                else if (localX < -0.02) strafe = -1;
            }

            DeviationReporter.StepResult step = DeviationReporter.step(
                    predVX, predVY, predVZ,
                    forward, strafe, yaw,
                    false,
                    onGround,
                    false,
                    sprinting,
                    0.6,
                    -1,
                    false,
                    -1,
                    false,
                    false,
                    null,
                    fixture.x[i - 1],
                    fixture.y[i - 1],
                    fixture.z[i - 1],
                    1.8);

            double deviationH = Math.hypot(dxClient - step.dx, dzClient - step.dz);
            double deviationV = Math.abs(dyClient - step.dy);

            stats.maxHorizontalDeviation = Math.max(stats.maxHorizontalDeviation, deviationH);
            stats.maxVerticalDeviation = Math.max(stats.maxVerticalDeviation, deviationV);
            stats.sumHorizontalDeviation += deviationH;
            stats.sumVerticalDeviation += deviationV;
            stats.maxClientHorizontal = Math.max(stats.maxClientHorizontal, horiz);
            stats.maxPredictedHorizontal = Math.max(stats.maxPredictedHorizontal, Math.hypot(step.dx, step.dz));

            predVX = step.velX;
            predVY = step.velY;
            predVZ = step.velZ;
            if (onGround && dyClient <= 0) predVY = 0;
            stats.ticks++;
        }

        ArrayList<Float> yawDeltas = new ArrayList<>();
        ArrayList<Float> pitchDeltas = new ArrayList<>();
        for (int i = 1; i < fixture.length(); i++) {
            float yawD = Math.abs(fixture.yaw[i] - fixture.yaw[i - 1]);
            if (yawD > 180f) yawD = 360f - yawD;
            yawDeltas.add(yawD);
            pitchDeltas.add(Math.abs(fixture.pitch[i] - fixture.pitch[i - 1]));
        }
        stats.aimScore = AimConsistencyCheck.scoreReplay(yawDeltas, pitchDeltas);
        return stats;
    }

    public static double averageHorizontal(DeviationStats stats) {
        if (stats == null || stats.ticks <= 0) return 0.0;
        return stats.sumHorizontalDeviation / stats.ticks;
    }
}
