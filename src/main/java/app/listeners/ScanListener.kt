/*
 * One callback per discovery result; BluetoothScanDialog implements it to fill its list.
 */
package app.listeners

import android.bluetooth.BluetoothDevice

/**
 * Receives the devices a Bluetooth scan finds; null when the scan ended without finding any.
 */
interface ScanListener {
    fun addDevice(device: BluetoothDevice?)
}
