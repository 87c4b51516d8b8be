// The printer SDK stand-in: stands in for the vendor's printer SDK. Builds the bytes of one print
// job in a printer command set (ESC, TSC, CPCL, ZPL): pieces are appended and read back together.
// The printer-info and BLE-version queries are the printer's own frames, the same in every set.
package com.rt.printerlibrary.cmd;

import com.rt.printerlibrary.printer.RTPrinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public abstract class Cmd {

    private final ByteArrayOutputStream cmds = new ByteArrayOutputStream();

    public void append(byte[] cmd) {
        if (cmd != null) cmds.write(cmd, 0, cmd.length);
    }

    /** What was appended, or null when nothing was. */
    public byte[] getAppendCmds() {
        return cmds.size() == 0 ? null : cmds.toByteArray();
    }

    /** Opens a job (printer reset or label start). */
    public abstract byte[] getHeaderCmd();

    public byte[] getLFCRCmd() {
        return bytes("\r\n");
    }

    /** Makes the printer print its self-test page. */
    public abstract byte[] getSelfTestCmd();

    /** A whole job that prints text, one printed line per line of text. */
    public abstract byte[] getTextCmd(String text);

    public byte[] getPrinterBleVersionCmd() {
        return new byte[]{0x1F, 0x1B, 0x1A, 0x14, 0x00};
    }

    /** Sends the query for all printer info to printer (the answer reaches printerInfoCallback). */
    public byte[] getQueryPrinterInfoCmd(RTPrinter printer) {
        byte[] query = {0x1F, 0x1B, 0x1A, (byte) 0xFF, 0x00};
        if (printer != null) printer.writeMsg(query);
        return query;
    }

    protected static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    protected static String[] lines(String text) {
        return text.split("\r?\n");
    }
}
