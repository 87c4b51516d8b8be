// The printer SDK stand-in: stands in for the vendor's printer SDK. TSC (TSPL) label commands.
package com.rt.printerlibrary.cmd;

import com.rt.printerlibrary.factory.cmd.CmdFactory;

public class TscFactory implements CmdFactory {

    @Override
    public Cmd create() {
        return new Cmd() {
            @Override
            public byte[] getHeaderCmd() {
                return bytes("CLS");
            }

            @Override
            public byte[] getSelfTestCmd() {
                return bytes("SELFTEST\r\n");
            }

            @Override
            public byte[] getTextCmd(String text) {
                StringBuilder job = new StringBuilder("SIZE 80 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n");
                int y = 20;
                for (String line : lines(text)) {
                    job.append("TEXT 20,").append(y).append(",\"3\",0,1,1,\"")
                            .append(line.replace("\"", "\\[\"]")).append("\"\r\n");
                    y += 30;
                }
                return bytes(job.append("PRINT 1\r\n").toString());
            }
        };
    }
}
