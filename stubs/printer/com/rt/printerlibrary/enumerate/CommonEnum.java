// The printer SDK stand-in: stands in for the vendor's printer SDK. Connection states.
package com.rt.printerlibrary.enumerate;

public final class CommonEnum {

    public static final int CONNECT_STATE_SUCCESS = 0;
    public static final int CONNECT_STATE_INTERRUPTED = 1;

    private CommonEnum() {
    }
}
