// The printer SDK stand-in: stands in for the vendor's printer SDK. Printer states; each error
// after READY is one bit of the status byte, from bit 0 (ERR_RAM) to bit 6 (ERR_PRINT_PAUSE).
package com.rt.printerlibrary.enumerate;

public enum PrinterStatusEnum {
    READY, ERR_RAM, ERR_OVER_HEATED, ERR_LID_IS_OPEN, ERR_NO_PAPER, ERR_VOLTAGE, ERR_PAPER_STUCK,
    ERR_PRINT_PAUSE
}
