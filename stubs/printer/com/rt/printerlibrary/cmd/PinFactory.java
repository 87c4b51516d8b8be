// The printer SDK stand-in: stands in for the vendor's printer SDK. Commands for pin (dot-matrix)
// printers, which take the ESC command set.
package com.rt.printerlibrary.cmd;

public class PinFactory extends EscFactory {
}
