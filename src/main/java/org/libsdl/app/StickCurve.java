package org.libsdl.app;

import android.content.SharedPreferences;

/**
 * The right-stick curve, three settings. Smooth eases the first movement in
 * and caps the top speed lowest. Balanced eases in less and caps the top speed
 * less. Original passes the stick through untouched. A separate setting can
 * also cap the peak speed further at any curve (50-100%).
 */
final class StickCurve {
    private StickCurve() {}

    /** SharedPreferences level (cam_curve) -> the label shown and spoken. */
    static final String[] NAMES = {"Smooth", "Balanced", "Original"};

    // Exponent: >1 eases toward the middle, 1 is linear.
    private static final float[] GAMMA = {1.9f, 1.45f, 1.0f};
    // Dead zone shaved off before shaping; Original has none.
    private static final float[] DEAD = {0.10f, 0.08f, 0.0f};
    // Top-speed ceiling at full deflection; Original reaches 100%.
    private static final float[] SPEED = {0.85f, 0.95f, 1.0f};

    /** Selected curve, 0..2; written by the UI thread, read by input threads. */
    static volatile int mode = 0;
    /** The top-speed cap, as a 0.5..1.0 multiplier. */
    static volatile float speedScale = 1.0f;

    static void load(SharedPreferences p) {
        // Out-of-range stored values clamp to the nearest curve, so the per-curve arrays are never
        // indexed out of bounds.
        mode = Math.max(0, Math.min(2, p.getInt("cam_curve", 0)));
        // The top-speed cap, clamped to a 0.5..1.0 multiplier
        speedScale = Math.max(0.5f, Math.min(1.0f, p.getFloat("cam_speed", 1.0f)));
    }

    /** Shape one axis: -1..1 in, -1..1 out. */
    static float apply(float v) {
        // Read once, so all three arrays index the same curve even if the UI thread changes mode
        // mid-call.
        final int m = mode;
        // Original with a cap falls through: dead zone 0 and exponent 1 make it linear, times
        // speedScale.
        if (m == 2 && speedScale >= 0.999f) return v; // Original, uncapped: bit for bit
        final float a = Math.abs(v);
        final float dz = DEAD[m];
        if (a <= dz) return 0f;
        // Example, Smooth at v = 0.55: t = 0.45/0.90 = 0.5, 0.5^1.9 ≈ 0.268, ×0.85 ≈ 0.228, then
        // ×speedScale.
        final float t = Math.min(1f, (a - dz) / (1f - dz)); // rescaled so full deflection is full
        final float shaped = (float) Math.pow(t, GAMMA[m]) * SPEED[m] * speedScale;
        return v < 0 ? -shaped : shaped;
    }
}
