package com.galvivo.audio

/** A cache operation was overtaken by a newer one (the cache was invalidated while it ran). */
class PrivateAudioCancelled : Exception("audio_request_expired")
