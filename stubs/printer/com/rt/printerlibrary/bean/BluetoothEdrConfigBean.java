// The printer SDK stand-in: stands in for the vendor's printer SDK. The connection settings of a
// Bluetooth Classic (EDR) printer: the device to connect to.
package com.rt.printerlibrary.bean;

import android.bluetooth.BluetoothDevice;

public class BluetoothEdrConfigBean {

    public BluetoothDevice mBluetoothDevice;

    public BluetoothEdrConfigBean(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
    }

    /** "name|address", e.g. "MATT85-01|00:11:22:33:44:55"; the app shows the part before '|'. */
    @Override
    public String toString() {
        return mBluetoothDevice.getName() + "|" + mBluetoothDevice.getAddress();
    }
}
