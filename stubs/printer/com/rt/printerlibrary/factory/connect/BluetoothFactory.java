// The printer SDK stand-in: stands in for the vendor's printer SDK. Creates Bluetooth Classic links.
package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.BluetoothEdrConnection;
import com.rt.printerlibrary.connect.PrinterInterface;

public class BluetoothFactory {

    public PrinterInterface create() {
        return new BluetoothEdrConnection();
    }
}
