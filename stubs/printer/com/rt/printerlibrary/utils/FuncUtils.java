// The printer SDK stand-in: stands in for the vendor's printer SDK. Byte helpers.
package com.rt.printerlibrary.utils;

public class FuncUtils {

    /** Upper-case hex, one byte per pair, separated by spaces: {0x1F, 0x0A} gives "1F 0A". */
    public static String ByteArrToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
