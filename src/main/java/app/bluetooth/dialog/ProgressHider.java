package app.bluetooth.dialog;

import android.view.View;

/**
 * The type chooses the action: 0 hides the scan progress bar, and any other value does nothing.
 */
public final class ProgressHider implements Runnable {
    public final int type;

    public ProgressHider(int type) {
        this.type = type;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                BluetoothScanDialog.progressIndicator.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
