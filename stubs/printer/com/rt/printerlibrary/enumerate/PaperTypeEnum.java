// The printer SDK stand-in: stands in for the vendor's printer SDK. Paper types, in the order of
// their code in the printer's reply (0, 1, 2).
package com.rt.printerlibrary.enumerate;

public enum PaperTypeEnum {
    CONTINOUS_PAPER, LABEL_PAPER, BLACK_MARK_PAPER
}
