package com.galvivo.audio;

/**
 * Monotonic token for callbacks. A callback holding a token that is no longer current is stale.
 */
public final class AudioCallbackEpoch {
    private long generation;

    /**
     * Each call supersedes every earlier token, so only the latest begin stays current.
     */
    public synchronized long begin() {
        generation += 1;
        return generation;
    }

    /**
     * Revokes every token issued so far.
     */
    public synchronized void invalidate() {
        // Bumped without returning, so no issued token matches until the next begin.
        generation += 1;
    }

    public synchronized boolean isCurrent(long token) {
        return token == generation;
    }
}
