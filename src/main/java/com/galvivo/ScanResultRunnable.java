/*
 * Posts a list back to the scan activity so it is handled later, as a Runnable.
 */
package com.galvivo;

import java.util.List;

public final class ScanResultRunnable implements Runnable {
    public final int key;
    public final SimulQRScanActivity self;
    public final List items;

    public ScanResultRunnable(SimulQRScanActivity simulQRScanActivity, List list, int key) {
        this.key = key;
        this.self = simulQRScanActivity;
        this.items = list;
    }

    @Override
    public void run() {
        // Key 0 treats the list as decode results to show; any other key treats it as the zoom
        // ratios to apply.
        switch (key) {
            case 0:
                self.showDecodeResult(items);
                return;
            default:
                self.updateZoomRatios(items);
                return;
        }
    }
}
