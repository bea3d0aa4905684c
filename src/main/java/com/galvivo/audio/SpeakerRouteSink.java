package com.galvivo.audio;

/**
 * Target for routing audio output to the speaker.
 */
public interface SpeakerRouteSink {

    /**
     * Selects the speaker route, returning whether a route was selected.
     */
    abstract boolean select();

    /** Restores the previous route. */
    abstract void restore();
}
