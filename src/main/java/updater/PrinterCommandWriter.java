/*
 * Builds one command buffer per call from the factory picked by BaseApplication.printerType,
 * appends either the factory's text command or the bytes of a file, and hands the buffer to write,
 * which sends it asynchronously to BaseApplication.printer. Firmware and font updates take the
 * same route: the file's bytes are appended as they were read, so only the text path uses the
 * factory's text command.
 */
package updater;

import com.dordefen.printerutility.app.BaseApplication;
import com.google.common.io.Files;
import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.CpclFactory;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.cmd.PinFactory;
import com.rt.printerlibrary.cmd.TscFactory;
import com.rt.printerlibrary.cmd.ZplFactory;
import com.rt.printerlibrary.factory.cmd.CmdFactory;
import com.rt.printerlibrary.printer.RTPrinter;

import java.io.File;
import java.io.IOException;

/**
 * Turns a text or an update file into printer commands, in the command set of
 * BaseApplication.printerType, and writes them to BaseApplication.printer. Each call throws when no
 * printer is connected or the file cannot be read.
 */
public final class PrinterCommandWriter {

    private PrinterCommandWriter() {
    }

    /** Prints text as a label, one printed line per line of text. */
    public static void printText(String text) {
        Cmd cmd = cmdFactory().create();
        cmd.append(cmd.getTextCmd(text));
        write(cmd);
    }

    /** Sends the firmware file at path to the printer. */
    public static void updateFirmware(String path) throws IOException {
        sendFile(path);
    }

    /** Sends the font file at path to the printer. */
    public static void updateFont(String path) throws IOException {
        sendFile(path);
    }

    /**
     * The file is read before the printer is checked, so an unreadable path throws IOException
     * even when no printer is connected. The whole file is held in memory at once.
     */
    private static void sendFile(String path) throws IOException {
        Cmd cmd = cmdFactory().create();
        cmd.append(Files.toByteArray(new File(path)));
        write(cmd);
    }

    /**
     * The static printer is read once into a local, so the null check and the send use the same
     * reference. A null buffer from getAppendCmds sends nothing and raises no error.
     */
    private static void write(Cmd cmd) {
        RTPrinter printer = BaseApplication.printer;
        if (printer == null) {
            throw new IllegalStateException("No printer connected");
        }
        byte[] bytes = cmd.getAppendCmds();
        if (bytes != null) {
            printer.writeMsgAsync(bytes);
        }
    }

    // The same mapping as SelfTestPrintTask: 1 ESC, 2 TSC, 3 CPCL, 4 ZPL, 5 PIN.
    private static CmdFactory cmdFactory() {
        // Any printerType other than 1, 2, 3 or 5 falls through to the ZPL factory, including 4
        // and 0.
        switch (BaseApplication.printerType) {
            case 1:
                return new EscFactory();
            case 2:
                return new TscFactory();
            case 3:
                return new CpclFactory();
            case 5:
                return new PinFactory();
            default:
                return new ZplFactory();
        }
    }
}
