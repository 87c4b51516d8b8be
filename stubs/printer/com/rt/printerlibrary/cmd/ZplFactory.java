// The printer SDK stand-in: stands in for the vendor's printer SDK. ZPL label commands.
package com.rt.printerlibrary.cmd;

import com.rt.printerlibrary.factory.cmd.CmdFactory;

public class ZplFactory implements CmdFactory {

    @Override
    public Cmd create() {
        return new Cmd() {
            @Override
            public byte[] getHeaderCmd() {
                return bytes("^XA");
            }

            @Override
            public byte[] getSelfTestCmd() {
                return bytes("~WC"); // print the configuration label
            }

            @Override
            public byte[] getTextCmd(String text) {
                StringBuilder job = new StringBuilder("^XA^CI28");
                int y = 30;
                for (String line : lines(text)) {
                    job.append("^FO30,").append(y).append("^A0N,30,30^FD").append(line).append("^FS");
                    y += 40;
                }
                return bytes(job.append("^XZ").toString());
            }
        };
    }
}
