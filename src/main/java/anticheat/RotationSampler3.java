package anticheat;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-player history of positive rotation deltas (newest first; 60 yaw,
 * 20 pitch) plus a session score kept as an EWMA, and the player's
 * sensitivity values.
 */
public final class RotationSampler3 {
  private final List<Float> yawDeltas = new ArrayList<>();
  private final List<Float> pitchDeltas = new ArrayList<>();
  private double sessionScore;
  private int sessionSamples;
  private float sensitivityValue = 0.5f;
  private double sensitivityStep;
  private int sensitivityPercent = -1;

  public synchronized void addDeltas(final float dYaw, final float dPitch) {
    if (dYaw > 0f && dYaw < 360f) {
      yawDeltas.add(0, dYaw);
      if (yawDeltas.size() > 60) yawDeltas.remove(60);
    }
    if (dPitch > 0f) {
      pitchDeltas.add(0, dPitch);
      if (pitchDeltas.size() > 20) pitchDeltas.remove(20);
    }
  }

  public synchronized List<Float> recentYaw(final int max) {
    final int take = Math.min(yawDeltas.size(), Math.max(0, max));
    return new ArrayList<>(yawDeltas.subList(0, take));
  }

  public synchronized List<Float> allYaw() {
    return new ArrayList<>(yawDeltas);
  }

  public synchronized List<Float> recentPitch() {
    return new ArrayList<>(pitchDeltas);
  }

  /**
   * Blends {@code sample}, clamped to [0,1], into the session score as an
   * EWMA (old score weighted 0.88, sample 0.12); the first sample seeds
   * the score. Non-finite samples leave the score unchanged.
   */
  public synchronized double pushSessionScore(final double sample) {
    if (!Double.isFinite(sample)) return sessionScore;
    final double v = Math.max(0.0, Math.min(1.0, sample));
    if (sessionSamples <= 0) {
      sessionScore = v;
      sessionSamples = 1;
    } else {
      sessionScore = (sessionScore * 0.88) + (v * 0.12);
      sessionSamples++;
    }
    return sessionScore;
  }

  public synchronized double sessionEwma() { return sessionScore; }

  public synchronized void clearSession() {
    sessionScore = 0.0;
    sessionSamples = 0;
  }

  public float sensitivity() { return sensitivityValue; }
  public void setSensitivity(float v) { this.sensitivityValue = v; }
  public double sensitivityStep() { return sensitivityStep; }
  public void setSensitivityStep(double v) { this.sensitivityStep = v; }
  public int sensitivityPercent() { return sensitivityPercent; }
  public void setSensitivityPercent(int v) { this.sensitivityPercent = v; }
}
