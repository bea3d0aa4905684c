package com.galvivo.audio;

/** Supplier that dispatches to one of several engine or service calls selected by [index]. */
public final class ProviderThunk implements W4.a_2 {
    public final int index;

    public ProviderThunk(int index) {
        // Index is fixed at construction, so one instance always makes the same call.
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 0:
                return AndroidReadAloudEngine.ignoreFocusLost();
            case 1:
                return SimulAudioForegroundService.Companion.stopAsync();
            // Every index other than 0 or 1 finishes the active service, including negative ones.
            default:
                return SimulAudioForegroundService.Companion.finishActiveService();
        }
    }
}
