/*
 * Values keep declaration order; LoadingController gives NORMAL its generic wait text.
 */
package actions;

/**
 * What the app is doing with the printer while the loader shows; LoadingController picks its text
 * from it.
 */
public enum ConnectAction {
    NORMAL,
    BLUETOOH_CONNECT,
    DISCONNECT,
    PRINTERINFO,
    PRINTING,
    UPDATING
}
