package com.galvivo.audio

/**
 * Tracks whether the microphone service is requested and whether it is ready, so that a ready
 * service that is no longer requested gets stopped.
 */
internal class MicrophoneServiceLifecycle {
    private var requested = false
    private var ready = false

    @Synchronized
    fun start(launch: () -> Unit) {
        // Set before launching so a promotion during launch sees the request; undone if launch
        // throws.
        requested = true
        try {
            launch()
        } catch (exception: Exception) {
            requested = false
            throw exception
        }
    }

    @Synchronized
    fun promoted(stopReadyService: () -> Unit) {
        ready = true
        // A promotion arriving after stop stops the service at once.
        if (!requested) stopReadyService()
    }

    @Synchronized
    fun stop(stopReadyService: () -> Unit) {
        requested = false
        if (ready) stopReadyService()
    }

    /**
     * Stops a ready service that is no longer requested.
     */
    @Synchronized
    fun stopIfUnrequested(stopReadyService: () -> Unit) {
        if (ready && !requested) stopReadyService()
    }

    @Synchronized
    fun destroyed() {
        // Cleared so a later stop does not target a service that is gone.
        ready = false
    }
}
