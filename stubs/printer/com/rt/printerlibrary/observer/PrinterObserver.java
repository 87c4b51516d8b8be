// The printer SDK stand-in: stands in for the vendor's printer SDK. What a printer reports to the
// app; PrinterObserverManager calls these on the main looper.
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.bean.PrinterInfoBean;
import com.rt.printerlibrary.connect.PrinterInterface;

public interface PrinterObserver {

    /** state is CommonEnum.CONNECT_STATE_SUCCESS or CONNECT_STATE_INTERRUPTED. */
    void printerObserverCallback(PrinterInterface printerInterface, int state);

    /** Every reply the printer sends, raw. */
    void printerReadMsgCallback(PrinterInterface printerInterface, byte[] data);

    /** A reply to a printer-info query, parsed by ParsePrinterInfoUtils. */
    void printerInfoCallback(PrinterInterface printerInterface, PrinterInfoBean bean, byte[] data);

    /** A reply to the BLE-version query; isGD when the printer has a GD207 chip. */
    void onBtVersion(String btVersion, boolean isGD);
}
