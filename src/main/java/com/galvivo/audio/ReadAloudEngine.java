/*
 * Declares a speech engine contract: initialization reporting a Boolean through a callback, voice
 * listing, preparation, speaking by utterance id, stopping and shutdown.
 */
package com.galvivo.audio;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ReadAloudEngine {
    abstract void initialize(Function1<? super Boolean, Unit> callback);
    abstract List<ReadAloudVoice> voices();
    abstract boolean prepare(ReadAloudVoice voice, boolean audioPlaybackActive);
    abstract boolean speak(String text, String utteranceId);
    abstract void stop();
    abstract void shutdown();
}
