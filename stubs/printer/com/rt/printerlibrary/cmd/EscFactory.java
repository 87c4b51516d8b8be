// The printer SDK stand-in: stands in for the vendor's printer SDK. ESC/POS commands (receipt mode).
package com.rt.printerlibrary.cmd;

import com.rt.printerlibrary.factory.cmd.CmdFactory;

public class EscFactory implements CmdFactory {

    @Override
    public Cmd create() {
        return new Cmd() {
            @Override
            public byte[] getHeaderCmd() {
                return new byte[]{0x1B, 0x40}; // ESC @: initialise the printer
            }

            @Override
            public byte[] getSelfTestCmd() {
                return new byte[]{0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02}; // GS ( A: test print
            }

            @Override
            public byte[] getTextCmd(String text) {
                // ESC @, the text, then ESC d 3 to feed three lines
                return bytes("\u001B@" + text.replace("\r\n", "\n") + "\n\u001Bd\u0003");
            }
        };
    }
}
