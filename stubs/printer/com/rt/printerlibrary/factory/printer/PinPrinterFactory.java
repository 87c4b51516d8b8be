// The printer SDK stand-in: stands in for the vendor's printer SDK. Creates the printer object.
package com.rt.printerlibrary.factory.printer;

import com.rt.printerlibrary.printer.RTPrinter;

public class PinPrinterFactory {

    public RTPrinter create() {
        return new RTPrinter();
    }
}
