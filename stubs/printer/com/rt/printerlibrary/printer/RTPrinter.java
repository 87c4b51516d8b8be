// The printer SDK stand-in: stands in for the vendor's printer SDK. The printer the app writes to
// through its link; it keeps every byte the printer received, for tests (getReceivedBytes).
package com.rt.printerlibrary.printer;

import com.rt.printerlibrary.connect.PrinterInterface;

import java.io.ByteArrayOutputStream;

public class RTPrinter {

    public PrinterInterface printerInterface;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public void setPrinterInterface(PrinterInterface printerInterface) {
        this.printerInterface = printerInterface;
    }

    /**
     * Sends msg over the link; throws IllegalStateException when no link is open. Locked with
     * getReceivedBytes, so a reply already seen comes with the bytes that asked for it.
     */
    public synchronized void writeMsg(byte[] msg) {
        PrinterInterface link = printerInterface;
        if (link == null) throw new IllegalStateException("No printer interface set");
        link.writeMsg(msg);
        received.write(msg, 0, msg.length);
    }

    /** The bytes leave at once; the printer's replies come later through the observers. */
    public void writeMsgAsync(byte[] msg) {
        writeMsg(msg);
    }

    public void disConnect() {
        if (printerInterface != null) printerInterface.disConnect();
    }

    /** Everything this printer has received so far, in order. */
    public synchronized byte[] getReceivedBytes() {
        return received.toByteArray();
    }
}
