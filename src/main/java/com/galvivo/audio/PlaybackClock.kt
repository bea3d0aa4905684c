package com.galvivo.audio

/** Tracks playback progress over appended spans and reports started/finished events. */
class PlaybackClock(private val tailHoldMs: Long = 0L) {
    /**
     * endFrame is exclusive: the span covers written frames [startFrame, endFrame).
     */
    class Span(val segmentId: String, val language: String, val startFrame: Long, var endFrame: Long) {
        var started = false
        val reportable: Boolean get() = segmentId.isNotEmpty() && language.isNotEmpty()
    }

    private val spans: ArrayDeque<Span> = ArrayDeque()
    private var writtenFrames = 0L
    private var headFrames = 0L
    private var lastRawHead = 0L
    private var rawWrapBase = 0L
    private var tailClosed = false
    // Tick at which the tail was first found caught up;
    // the caught-up tail is only finished once it stays there for tailHoldMs.
    private var caughtUpAtMs = -1L

    /** Extend the newest span when segment and language are contiguous. */
    fun append(segmentId: String, language: String, frames: Long) {
        if (frames <= 0) return
        // New audio means the head is no longer caught up, so any tail hold starts over.
        caughtUpAtMs = -1
        val last = spans.lastOrNull()
        if (last != null && last.segmentId == segmentId && last.language == language) {
            last.endFrame += frames
        } else {
            // A new span begins where written audio ends; after 480 frames it starts at 480.
            spans.addLast(Span(segmentId, language, writtenFrames, writtenFrames + frames))
            // The new newest span is open again until closeTail().
            tailClosed = false
        }
        writtenFrames += frames
    }

    /** No audio will be appended to the newest span any more, so its
     * completion fires without the tail hold once the head catches up. */
    fun closeTail() {
        tailClosed = true
    }

    /** Advance the playback head and report the resulting started/finished events. */
    fun advanceTo(headFrames: Long, caughtUpAtMs: Long = 0L): List<PlaybackClockEvent> {
        // The head never runs past the frames that were actually written.
        val clamped = if (headFrames > writtenFrames) writtenFrames else headFrames
        // The head only moves forward; a lower report is ignored.
        if (clamped > this.headFrames) this.headFrames = clamped
        if (spans.isEmpty()) return emptyList()

        val events = mutableListOf<PlaybackClockEvent>()
        while (true) {
            val span = spans.firstOrNull() ?: break
            // Strict comparison: a span counts as started only once at least one of its frames has
            // played.
            if (!span.started && this.headFrames > span.startFrame) {
                span.started = true
                if (span.reportable) {
                    events += PlaybackClockEvent(span.segmentId, span.language, "started")
                }
            }
            if (span.started && this.headFrames >= span.endFrame) {
                // The newest span, unless its tail was closed, only finishes
                // after it has stayed caught up for tailHoldMs. Older spans
                // finish immediately.
                if (tailHoldMs > 0 && spans.size == 1 && !tailClosed) {
                    // The parameter shadows the field; the field keeps the first caught-up tick.
                    // With tailHoldMs 200 and first tick 1000, it finishes at tick 1200 or later.
                    if (this.caughtUpAtMs < 0) this.caughtUpAtMs = caughtUpAtMs
                    // Keeps the span pending and stops, so later calls recheck the hold.
                    if (caughtUpAtMs - this.caughtUpAtMs < tailHoldMs) break
                }
                this.caughtUpAtMs = -1
                spans.removeFirst()
                if (span.reportable) {
                    events += PlaybackClockEvent(span.segmentId, span.language, "finished")
                }
            } else {
                break
            }
        }
        return events
    }

    /** Convert a wrapping unsigned 32-bit head to a monotonic playback timeline. */
    fun advanceToRaw(rawHead: Int, caughtUpAtMs: Long = 0L): List<PlaybackClockEvent> {
        // Reads the Int as unsigned: -1 becomes 4294967295.
        val unsignedRawHead = rawHead.toLong() and 0xffff_ffffL
        // Any decrease counts as exactly one wrap: 4294967000 then 100 gives 4294967396.
        if (unsignedRawHead < lastRawHead) {
            rawWrapBase += 0x1_0000_0000L
        }
        lastRawHead = unsignedRawHead
        return advanceTo(rawWrapBase + unsignedRawHead, caughtUpAtMs)
    }

    /**
     * End every pending span, reporting "started" first for spans that never
     * started, then restart the timeline.
     */
    fun drain(): List<PlaybackClockEvent> {
        val events = mutableListOf<PlaybackClockEvent>()
        while (spans.isNotEmpty()) {
            val span = spans.removeFirst()
            // Unreportable spans are dropped without events.
            if (!span.reportable) continue
            if (!span.started) {
                events += PlaybackClockEvent(span.segmentId, span.language, "started")
            }
            events += PlaybackClockEvent(span.segmentId, span.language, "finished")
        }
        rebase()
        return events
    }

    fun reset() {
        spans.clear()
        rebase()
    }

    /**
     * Leaves spans untouched; callers empty them first.
     */
    private fun rebase() {
        // Restart the timeline at frame zero.
        writtenFrames = 0
        headFrames = 0
        lastRawHead = 0
        rawWrapBase = 0
        tailClosed = false
        caughtUpAtMs = -1
    }

    val pending: Int get() = spans.size
    val head: Long get() = headFrames
    val written: Long get() = writtenFrames
}
