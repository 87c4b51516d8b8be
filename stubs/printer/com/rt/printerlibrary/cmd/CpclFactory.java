// The printer SDK stand-in: stands in for the vendor's printer SDK. CPCL label commands.
package com.rt.printerlibrary.cmd;

import com.rt.printerlibrary.factory.cmd.CmdFactory;

public class CpclFactory implements CmdFactory {

    @Override
    public Cmd create() {
        return new Cmd() {
            @Override
            public byte[] getHeaderCmd() {
                return bytes("! 0 200 200 240 1");
            }

            @Override
            public byte[] getSelfTestCmd() {
                return bytes("! 0 200 200 80 1\r\nTEXT 4 0 20 20 SELF TEST\r\nPRINT\r\n");
            }

            @Override
            public byte[] getTextCmd(String text) {
                String[] lines = lines(text);
                StringBuilder job = new StringBuilder("! 0 200 200 ").append(40 + 30 * lines.length).append(" 1\r\n");
                int y = 20;
                for (String line : lines) {
                    job.append("TEXT 7 0 20 ").append(y).append(' ').append(line).append("\r\n");
                    y += 30;
                }
                return bytes(job.append("PRINT\r\n").toString());
            }
        };
    }
}
