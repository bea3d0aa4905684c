/*
 * Picks an installed local system voice for a language, splits text into length-bounded chunks,
 * and drives a speech engine through one active request at a time. A call to speak cancels any
 * earlier request, splits the text, initializes the engine, picks a voice, prepares it and speaks
 * the first chunk. The engine's started, finished and cancelled callbacks then advance through the
 * chunks, matched by nativeId. Work for a request that is no longer current is dropped by identity
 * checks, and the result callback is cleared once invoked, so it fires at most once.
 */
package com.galvivo.audio

import java.util.Locale

fun selectReadAloudVoice(
    voices: List<ReadAloudVoice>,
    language: String,
): ReadAloudVoice? {
    // Normalizes input, so " en_US " becomes "en-us" and its base becomes "en".
    val wanted = language.trim().replace('_', '-').lowercase(Locale.ROOT)
    if (wanted.isBlank()) return null
    val base = wanted.substringBefore('-')
    // A voice must share the base language; an exact match ranks first, then higher quality, then
    // name. For "en-us", "en-US" beats "en-GB" even at lower quality.
    return voices
        .filter { it.local && it.installed && it.language.lowercase(Locale.ROOT).substringBefore('-') == base }
        .sortedWith(
            compareByDescending<ReadAloudVoice> {
                it.language.equals(wanted, ignoreCase = true)
            }
                .thenByDescending { it.quality }
                .thenBy { it.name },
        )
        .firstOrNull()
}

fun splitReadAloudText(
    text: String,
    maxLength: Int,
): List<String> {
    // With maxLength 1, a surrogate pair at start would pull end back to start and loop forever.
    require(maxLength >= 2)
    val output = ArrayList<String>()
    var start = 0
    while (start < text.length) {
        var end = minOf(start + maxLength, text.length)
        // Stepping back one keeps a surrogate pair in one chunk.
        if (end < text.length && text[end - 1].isHighSurrogate() &&
            text[end].isLowSurrogate()
        ) {
            end--
        }
        if (end < text.length) {
            // Break after a space if one lies in the second half of the chunk.
            val space = text.lastIndexOf(' ', startIndex = end - 1)
            // Example: start 0, maxLength 10, and the last space at 7 (above 5) gives end 8, so
            // the space stays in the chunk. A space at 3 is ignored and the hard cut at 10 stays.
            if (space > start + maxLength / 2) end = space + 1
        }
        output += text.substring(start, end)
        start = end
    }
    return output
}

class ReadAloudController(
    private val engine: ReadAloudEngine,
    private val maxLength: Int,
    private val emit: (String, String) -> Unit,
) {
    data class Request(
        val id: String,
        val token: Long,
        val parts: List<String>,
        val language: String,
        val keepSession: Boolean,
        var result: ((Result<Boolean>) -> Unit)?,
        var part: Int = 0,
        var started: Boolean = false,
    ) {
        /**
         * Because part is included, a late callback for an earlier chunk no longer matches.
         */
        val nativeId: String get() = "luna-read-$token-$part"
    }

    private var sequence = 0L

    private var current: Request? = null

    fun languages(result: (Result<List<String>>) -> Unit) {
        engine.initialize { available -> languagesReady(result, available) }
    }

    // A member so that ModuleCallback can run it: Java can't make the kotlin.Result it hands on.
    fun languagesReady(result: (Result<List<String>>) -> Unit, available: Boolean) {
        if (!available) {
            result(
                Result.failure(
                    ReadAloudException(
                        "read_aloud_unavailable",
                        "本机系统语音不可用",
                    ),
                ),
            )
            return
        }
        // runCatching turns engine errors into a failure, and duplicate languages are removed.
        result(runCatching { localVoices().map { it.language }.distinct() })
    }

    fun speak(
        id: String,
        text: String,
        language: String,
        keepSession: Boolean,
        result: (Result<Boolean>) -> Unit,
    ) {
        // Runs first, so the previous request gets false and a "cancelled" event even when the new
        // text is empty.
        stop()
        val clean = text.trim()
        if (id.isBlank() || clean.isBlank()) {
            result(
                Result.failure(
                    ReadAloudException("read_aloud_empty", "没有可朗读的文字"),
                ),
            )
            return
        }
        val request =
            Request(
                id = id,
                token = ++sequence,
                parts = splitReadAloudText(clean, maxLength),
                language = language,
                keepSession = keepSession,
                result = result,
            )
        current = request
        engine.initialize { available ->
            if (current !== request) return@initialize
            if (!available) {
                fail(request, "read_aloud_unavailable", "本机系统语音不可用")
                return@initialize
            }
            try {
                val voice = selectReadAloudVoice(localVoices(), language)
                    ?: run {
                        fail(request, "read_aloud_no_voice", "本机没有这种语言的系统语音")
                        return@initialize
                    }
                val prepared = engine.prepare(voice, keepSession)
                // Checked again because the request may have been replaced during prepare.
                if (current !== request) return@initialize
                if (!prepared || !engine.speak(request.parts[0], request.nativeId)) {
                    fail(request, "read_aloud_failed", "无法播放系统语音")
                    return@initialize
                }
                // Success means the first chunk was accepted, not that speech ended; later
                // progress is reported only through emit.
                val completion = request.result
                request.result = null
                completion?.invoke(Result.success(true))
            } catch (e: Exception) {
                fail(request, "read_aloud_failed", "无法播放系统语音")
            }
        }
    }

    fun stop() {
        val request = current
        current = null
        engine.stop()
        // A still-pending result is answered false to signal cancellation.
        request?.result?.invoke(Result.success(false))
        request?.result = null
        if (request != null) emit(request.id, "cancelled")
    }

    fun dispose() {
        stop()
        engine.shutdown()
    }

    fun started(nativeId: String) {
        val request = current ?: return
        // started may arrive for every chunk, but only the first one emits.
        if (request.nativeId != nativeId || request.started) return
        request.started = true
        emit(request.id, "started")
    }

    fun finished(nativeId: String) {
        val request = current ?: return
        if (request.nativeId != nativeId) return
        // The next chunk is spoken under a new nativeId; if that fails, stop ends the request with
        // "cancelled".
        request.part += 1
        if (request.part < request.parts.size) {
            try {
                if (!engine.speak(request.parts[request.part], request.nativeId)) {
                    stop()
                }
            } catch (e: Exception) {
                stop()
            }
            return
        }
        // Cleared before engine.stop, so any cancelled callback it triggers finds no match.
        current = null
        engine.stop()
        emit(request.id, "finished")
    }

    fun cancelled(nativeId: String) {
        if (current?.nativeId == nativeId) stop()
    }

    private fun fail(
        request: Request,
        code: String,
        message: String,
    ) {
        // Unlike stop, this emits no event, only the failure result.
        if (current !== request) return
        current = null
        engine.stop()
        request.result?.invoke(Result.failure(ReadAloudException(code, message)))
        request.result = null
    }

    /**
     * Applies the same local and installed filter that selectReadAloudVoice uses.
     */
    private fun localVoices(): List<ReadAloudVoice> =
        engine.voices().filter { it.local && it.installed }
}
