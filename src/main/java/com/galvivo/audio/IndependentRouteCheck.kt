/*
 * Tests whether a microphone route and one or more output routes can be held at the same time. It
 * picks a built-in or SCO microphone, the built-in speaker and an A2DP headset, then opens an
 * AudioRecord pinned to the microphone and one AudioTrack pinned to each expected output. While
 * pumping silence, it polls their routed devices for up to three seconds, and the Result reports
 * the actual and expected device ids. With sco true, only the speaker is expected; otherwise the
 * speaker and headset both are. Once the try block is entered, the finally block releases every
 * stream and restores the previous mode and communication device.
 */
package com.galvivo.audio

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import com.galvivo.AudioRoutingUtil

@RequiresApi(31)
internal object IndependentRouteCheck {
    private const val INPUT_RATE = 16000
    private const val OUTPUT_RATE = 24000
    private const val FRAME_MS = 20
    private const val STABLE_MS = 700L

    /**
     * Result holds the routed ids, which are null when nothing is routed. The outputs list follows
     * the order of expectedOutputs, and supported is true only after a stable match.
     */
    data class Result(
        val input: Int?,
        val outputs: List<Int?>,
        val expectedInput: Int,
        val expectedOutputs: List<Int>,
        val supported: Boolean
    )

    fun check(manager: AudioManager, sco: Boolean): Result {
        /**
         * On older releases this throws IllegalArgumentException, despite the RequiresApi
         * annotation.
         */
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "Requires Android 12 or later"
        }
        val inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        val outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        /**
         * The first matching device of each type is used. A missing microphone, speaker or headset
         * throws before any audio state changes, so nothing needs restoring. The headset must
         * exist even when sco is true.
         */
        val input = if (sco) {
            inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        } else {
            inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        } ?: throw IllegalStateException("Requested microphone is unavailable")
        val speaker = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: throw IllegalStateException("Speaker unavailable")
        val headset = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            ?: throw IllegalStateException("A2DP headset unavailable")
        val expectedOutputs = if (sco) listOf(speaker) else listOf(speaker, headset)
        /**
         * These values are captured before anything is modified, so the finally block can put them
         * back.
         */
        val previousMode = manager.mode
        val previousCommunication = manager.communicationDevice
        var record: AudioRecord? = null
        val tracks = mutableListOf<AudioTrack>()

        try {
            // The mode is set inside try, so the finally block restores it even when SCO selection
            // below throws.
            manager.mode = if (sco) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
            if (sco) {
                val communicationDevice = manager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    ?: throw IllegalStateException("SCO unavailable")
                check(manager.setCommunicationDevice(communicationDevice)) {
                    "SCO selection rejected"
                }
            }

            // The buffer is twice the platform minimum but at least 3200 bytes, which is 100 ms of
            // 16 kHz mono 16-bit audio.
            val inputBufferSize = maxOf(
                3200,
                AudioRecord.getMinBufferSize(
                    INPUT_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                ) * 2
            )
            record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                INPUT_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                inputBufferSize
            )
            // A rejected preference throws, and the finally block still releases the recorder.
            check(record.setPreferredDevice(input)) { "Input selection rejected" }
            record.startRecording()

            for (output in expectedOutputs) {
                // The buffer is at least 9600 bytes, which is 200 ms at 24 kHz mono 16-bit.
                val bufferSize = maxOf(
                    9600,
                    AudioTrack.getMinBufferSize(
                        OUTPUT_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                    ) * 2
                )
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(OUTPUT_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .build()
                // The track is added before its device check, so it is released even if that check
                // throws.
                tracks += track
                check(track.setPreferredDevice(output)) { "Output selection rejected" }
                track.play()
            }

            // Zero bytes are 16-bit PCM silence. One 20 ms frame is 24000 × 2 × 20 / 1000 = 960
            // bytes out and 640 bytes in.
            val silence = ByteArray(OUTPUT_RATE * 2 * FRAME_MS / 1000)
            val capture = ByteArray(INPUT_RATE * 2 * FRAME_MS / 1000)
            val deadline = SystemClock.elapsedRealtime() + 3_000
            var stableSince = 0L
            while (SystemClock.elapsedRealtime() < deadline) {
                // Non-blocking reads and writes keep both streams active without stalling the
                // poll. The captured data is discarded.
                record.read(capture, 0, capture.size, AudioRecord.READ_NON_BLOCKING)
                tracks.forEach {
                    it.write(silence, 0, silence.size, AudioTrack.WRITE_NON_BLOCKING)
                }
                // tracks[i] is compared with expectedOutputs[i] because the tracks were created in
                // that order.
                val matches = record.routedDevice?.id == input.id &&
                    tracks.indices.all { tracks[it].routedDevice?.id == expectedOutputs[it].id }
                // The routes must keep matching for STABLE_MS before they count as supported.
                if (matches) {
                    // stableSince of 0 means no current match. The first match only stamps the
                    // time, so a match starting at 1000 ms succeeds on the first poll at 1700 ms
                    // or later. Any mismatch restarts the count.
                    if (stableSince == 0L) stableSince = SystemClock.elapsedRealtime()
                    else if (SystemClock.elapsedRealtime() - stableSince >= STABLE_MS) {
                        return routeResult(record, tracks, input, expectedOutputs, true)
                    }
                } else {
                    stableSince = 0L
                }
                Thread.sleep(FRAME_MS.toLong())
            }
            // When the deadline passes, the routes seen at that moment are reported with supported
            // set to false.
            return routeResult(record, tracks, input, expectedOutputs, false)
        } finally {
            tracks.forEach {
                // Each track is torn down separately, so one failure does not skip the other
                // tracks or the recorder.
                runCatching {
                    it.pause()
                    it.flush()
                    it.release()
                }
            }
            // stop and release are separate calls, so release still runs when stop throws.
            record?.runCatching { stop() }
            record?.runCatching { release() }
            if (sco) {
                // Only the SCO path changed the communication device. It is either restored or
                // cleared when none was set.
                if (previousCommunication != null) {
                    AudioRoutingUtil.selectCommunicationDevice(manager, previousCommunication)
                } else {
                    manager.clearCommunicationDevice()
                }
            }
            manager.mode = previousMode
        }
    }

    /**
     * This is a snapshot of the routes at the moment of return.
     */
    private fun routeResult(
        record: AudioRecord,
        tracks: List<AudioTrack>,
        input: AudioDeviceInfo,
        expectedOutputs: List<AudioDeviceInfo>,
        supported: Boolean
    ) = Result(
        record.routedDevice?.id,
        tracks.map { it.routedDevice?.id },
        input.id,
        expectedOutputs.map(AudioDeviceInfo::getId),
        supported
    )
}
