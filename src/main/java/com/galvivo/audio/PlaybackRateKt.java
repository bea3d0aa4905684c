package com.galvivo.audio;

import kotlin.ranges.RangesKt;

public final class PlaybackRateKt {
    /** Accepted playback-rate range. */
    public static final double MIN_PLAYBACK_RATE = 0.5;
    public static final double MAX_PLAYBACK_RATE = 2.0;

    /**
     * Converts [rate] to a Float clamped to the accepted range. Null and non-finite values
     * use the normal rate.
     */
    public static final float parsePlaybackRate(Double rate) {
        // Null maps to NaN so it shares the non-finite path and returns 1f.
        double t = rate != null ? rate.doubleValue() : Double.NaN;
        // NaN and infinities return 1f rather than being clamped to an edge of the range.
        return !java.lang.Double.isFinite(t)
            ? 1f
            : (float) RangesKt.coerceIn(t, MIN_PLAYBACK_RATE, MAX_PLAYBACK_RATE);
    }
}
