/*
 * Tracks named owners that want the built-in speaker and turns that wish into sink calls only when
 * reconcile, reassert, handOverToSession or release run. begin, end and clearOwners change only
 * the owner set, so callers must call reconcile after changing owners or conditions for routing to
 * follow. The applied flag records whether this hold itself selected the route, and release
 * restores the route only in that case.
 */
package com.galvivo.audio

/**
 * Conversation-speaker hold state machine.
 *
 * Built-in speaker routing is requested while at least one owner holds it and is applied
 * only while the given conditions allow the route.
 */
class ConversationSpeakerHold(private val sink: SpeakerRouteSink) {
    /**
     * A set, so beginning the same owner twice still needs only one end to drop it.
     */
    private val owners = linkedSetOf<String>()
    var applied: Boolean = false
        private set

    val requested: Boolean get() = owners.isNotEmpty()

    fun begin(owner: String) {
        owners += owner
    }

    /** Drop all hold owners without routing side effects. */
    fun clearOwners() {
        owners.clear()
    }

    fun end(owner: String) {
        owners -= owner
    }

    fun reconcile(conditions: SpeakerHoldConditions): Boolean {
        if (!shouldRoute(conditions)) {
            release()
            return applied
        }
        if (!applied) {
            // applied takes the sink's result, so a rejected select leaves it false and the next
            // reconcile tries again.
            applied = sink.select()
        }
        return applied
    }

    /**
     * Session started while the hold was applied: keep the route or release it.
     * Returns true when the hold survives into the session.
     */
    fun handOverToSession(keep: Boolean): Boolean {
        if (!applied) return false
        if (!keep) {
            release()
            return false
        }
        // Ownership moves to the session; the hold phase ends.
        applied = false
        return true
    }

    /**
     * Re-asserts the route. No-op while the hold is not applied; releases if conditions no
     * longer allow the route.
     */
    fun reassert(conditions: SpeakerHoldConditions) {
        when {
            !applied -> Unit
            shouldRoute(conditions) -> sink.select()
            else -> release()
        }
    }

    fun release() {
        if (!applied) return
        applied = false
        sink.restore()
    }

    fun shouldRoute(conditions: SpeakerHoldConditions): Boolean =
        requested &&
            conditions.foreground &&
            conditions.sessionIdle &&
            conditions.speakerAvailable &&
            !conditions.externalOutput &&
            !conditions.bluetoothCommunication

    companion object {
        const val REASSERT_INTERVAL_MS: Long = 4_000L
        const val REASSERT_MIN_SDK = 35

        /** Whether the given platform level needs periodic re-assertion of the speaker route. */
        fun needsReassert(sdk: Int): Boolean = sdk >= REASSERT_MIN_SDK
    }
}
