package com.galvivo.audio;

public final class HistoryAudioPlayerKt {
    /**
     * Maximum delay between progress updates.
     */
    public static final long HISTORY_PROGRESS_MAX_DELAY_MS = 100L;

    /** Minimum delay between progress updates. */
    public static final long HISTORY_PROGRESS_MIN_DELAY_MS = 10L;

    /** Delay until the end of the media at its playback rate, clamped to the minimum and maximum delay. */
    public static final long nextProgressDelayMs(int position, int duration, float playbackRate) {
        if (duration <= 0) {
            return HISTORY_PROGRESS_MAX_DELAY_MS;
        }
        // A zero, negative or NaN rate falls back to 1, avoiding an infinite or negative delay.
        float effectiveRate = playbackRate > 0f ? playbackRate : 1f;
        // E.g. 1000 ms left at rate 2 gives 500, clamped to 100; a position past the end gives a
        // negative delay, clamped to 10.
        long delay = (long) ((duration - position) / effectiveRate);
        return delay >= HISTORY_PROGRESS_MIN_DELAY_MS
            ? (delay <= HISTORY_PROGRESS_MAX_DELAY_MS ? delay : HISTORY_PROGRESS_MAX_DELAY_MS)
            : HISTORY_PROGRESS_MIN_DELAY_MS;
    }
}
