package com.galvivo;

import android.view.View;

public final class ScanClickListener implements View.OnClickListener {
    public final int key;
    public final SimulQRScanActivity self;

    public ScanClickListener(SimulQRScanActivity simulQRScanActivity, int i) {
        this.key = i;
        this.self = simulQRScanActivity;
    }

    @Override
    public void onClick(View view) {
        int i = key;
        SimulQRScanActivity simulQRScanActivity = self;
        // Key 0 handles picking a photo. Any other key runs the cancel handler, so an unexpected
        // key also cancels.
        switch (i) {
            case 0:
                simulQRScanActivity.onPickPhotoClicked(view);
                return;
            default:
                simulQRScanActivity.onCancelClicked(view);
                return;
        }
    }
}
