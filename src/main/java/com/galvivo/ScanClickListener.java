/*
 * Routes a click on one of the scan screen's views to the activity, with key selecting the
 * handler.
 */
package com.galvivo;

import android.view.View;

public final class ScanClickListener implements View.OnClickListener {
    public final int key;
    public final SimulQRScanActivity self;

    public ScanClickListener(SimulQRScanActivity simulQRScanActivity, int key) {
        this.key = key;
        this.self = simulQRScanActivity;
    }

    @Override
    public void onClick(View view) {
        // Key 0 picks a photo; any other key, not just 1, cancels.
        switch (key) {
            case 0:
                self.onPickPhotoClicked(view);
                return;
            default:
                self.onCancelClicked(view);
                return;
        }
    }
}
