// The printer SDK stand-in: stands in for the vendor's printer SDK. One link to a printer: it
// connects with a config object, carries the bytes written to the printer and reports its state to
// PrinterObserverManager.
package com.rt.printerlibrary.connect;

public interface PrinterInterface {

    void setConfigObject(Object configObject);

    Object getConfigObject();

    /** Opens the link; the state (CommonEnum.CONNECT_STATE_*) reaches the observers. */
    void connect(Object configObject) throws Exception;

    void disConnect();

    /** Sends bytes to the printer; throws IllegalStateException when the link is not open. */
    void writeMsg(byte[] msg);
}
