// The printer SDK stand-in: stands in for the vendor's printer SDK. Print modes, in the order of
// their code in the printer's reply (0, 1).
package com.rt.printerlibrary.enumerate;

public enum PrintModeEnum {
    THERMAL, RIBBON
}
