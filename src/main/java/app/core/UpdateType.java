/*
 * Names the four kinds of update: firmware, font, BLE and latest firmware.
 */
package app.core;

public enum UpdateType {
    FIRMWARE,
    FONT,
    BLE,
    LATESTFIRMWARE;

    private UpdateType() {
    }
}
