// The printer SDK stand-in: stands in for the vendor's printer SDK. A Bluetooth Classic link whose
// far end plays the printer: it takes the bytes written to it and answers the query frames
// 1F 1B 1A <what> 00 (FF = all printer info, 01..12 one item, 14 = BLE version) with frames
// 1F 1B 1A <what> <len> <payload>, the values coming from printer.properties (class path, else
// stubs/printer/printer.properties, else the defaults below).
package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;
import com.rt.printerlibrary.bean.PrinterInfoBean;
import com.rt.printerlibrary.enumerate.CommonEnum;
import com.rt.printerlibrary.enumerate.PaperTypeEnum;
import com.rt.printerlibrary.enumerate.PrintModeEnum;
import com.rt.printerlibrary.enumerate.PrinterStatusEnum;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.printer.RTPrinter;
import com.rt.printerlibrary.utils.ParsePrinterInfoUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class BluetoothEdrConnection implements PrinterInterface {

    private static final int BLE_VERSION = 0x14;
    /** Setting, item code and default of each answer; the parser reads the items in this order. */
    private static final Object[][] ITEMS = {
            {"model", 0x01, "MATT85"}, {"serialNumber", 0x02, "MT85A2400123"},
            {"firmwareVersion", 0x03, "V1.0.5"}, {"fontVersion", 0x04, "F1.0.2"},
            {"printedLength", 0x05, "125.40"}, {"status", 0x06, "READY"},
            {"printMode", 0x07, "THERMAL"}, {"bootPositioning", 0x08, "false"},
            {"labelHeight", 0x09, "40"}, {"paperType", 0x0A, "LABEL_PAPER"},
            {"errorReprint", 0x0B, "true"}, {"preventStickyPaper", 0x0C, "false"},
            {"specialLabel", 0x0D, "false"}, {"speed", 0x0E, "4"}, {"density", 0x0F, "8"},
            {"xStart", 0x10, "0"}, {"yStart", 0x11, "0"}, {"printStopPositioning", 0x12, "0"},
            {"bleVersion", BLE_VERSION, "V5.1 build 7"}};

    private Object configObject;
    private volatile int state = CommonEnum.CONNECT_STATE_INTERRUPTED;
    private Properties settings = new Properties();

    @Override
    public void setConfigObject(Object configObject) {
        this.configObject = configObject;
    }

    @Override
    public Object getConfigObject() {
        return configObject;
    }

    /**
     * Opens no Bluetooth socket: any config holding a device succeeds at once, and the settings
     * are loaded again on each connect.
     */
    @Override
    public void connect(Object configObject) throws Exception {
        if (!(configObject instanceof BluetoothEdrConfigBean)
                || ((BluetoothEdrConfigBean) configObject).mBluetoothDevice == null) {
            throw new IllegalArgumentException("A Bluetooth device is needed to connect");
        }
        this.configObject = configObject;
        settings = loadSettings();
        state = CommonEnum.CONNECT_STATE_SUCCESS;
        PrinterObserverManager.getInstance().printerObserverCallback(this, state);
    }

    @Override
    public void disConnect() {
        if (state != CommonEnum.CONNECT_STATE_SUCCESS) return;
        state = CommonEnum.CONNECT_STATE_INTERRUPTED;
        PrinterObserverManager.getInstance().printerObserverCallback(this, state);
    }

    @Override
    public void writeMsg(byte[] msg) {
        if (state != CommonEnum.CONNECT_STATE_SUCCESS) throw new IllegalStateException("Printer is not connected");
        // Only query frames 1F 1B 1A <what> 00 are acted on and every other byte is dropped, so
        // nothing is printed; each reply is built at once on the calling thread instead of being
        // read back from a device.
        for (int i = 0; i + 4 < msg.length; i++) {
            if (msg[i] == 0x1F && msg[i + 1] == 0x1B && msg[i + 2] == 0x1A && msg[i + 4] == 0) {
                answer(msg[i + 3] & 0xFF);
                i += 4;
            }
        }
    }

    private void answer(int what) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (Object[] item : ITEMS) {
            int code = (Integer) item[1];
            if (code == what || (what == 0xFF && code != BLE_VERSION)) {
                byte[] frame = frame(code, payload(code, settings.getProperty((String) item[0], (String) item[2]).trim()));
                reply.write(frame, 0, frame.length);
            }
        }
        if (reply.size() == 0) return;
        byte[] data = reply.toByteArray();
        PrinterObserverManager observers = PrinterObserverManager.getInstance();
        observers.printerReadMsgCallback(this, data);
        PrinterInfoBean bean = new ParsePrinterInfoUtils().parseMsgs(data);
        if (what == BLE_VERSION) {
            // The chip follows from the firmware version, as the parser reads it.
            String firmware = settings.getProperty("firmwareVersion", (String) ITEMS[2][2]).trim();
            byte[] firmwareFrame = frame(0x03, payload(0x03, firmware));
            boolean isGD = "GD207".equals(new ParsePrinterInfoUtils().parseMsgs(firmwareFrame).getChipVersion());
            observers.onBtVersion(bean.getBtVersion(), isGD);
        } else {
            observers.printerInfoCallback(this, bean, data);
        }
    }

    private static byte[] frame(int code, byte[] payload) {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = 0x1F;
        frame[1] = 0x1B;
        frame[2] = 0x1A;
        frame[3] = (byte) code;
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        return frame;
    }

    private static byte[] payload(int code, String value) {
        switch (code) {
            case 0x05: // printed length in metres, sent in centimetres as 4 bytes little-endian
                int cm = Math.round(Float.parseFloat(value) * 100);
                return new byte[]{(byte) cm, (byte) (cm >> 8), (byte) (cm >> 16), (byte) (cm >> 24)};
            case 0x06: // status names, e.g. "ERR_LID_IS_OPEN,ERR_NO_PAPER"; READY alone is 0
                int bits = 0;
                for (String name : value.split(",")) {
                    int ordinal = PrinterStatusEnum.valueOf(name.trim()).ordinal();
                    if (ordinal > 0) bits |= 1 << (ordinal - 1);
                }
                return new byte[]{(byte) bits};
            case 0x07:
                return new byte[]{(byte) PrintModeEnum.valueOf(value).ordinal()};
            case 0x09: // label height in mm, 2 bytes little-endian
                int mm = Integer.parseInt(value);
                return new byte[]{(byte) mm, (byte) (mm >> 8)};
            case 0x0A:
                return new byte[]{(byte) PaperTypeEnum.valueOf(value).ordinal()};
            case 0x08: case 0x0B: case 0x0C: case 0x0D:
                return new byte[]{(byte) (Boolean.parseBoolean(value) ? 1 : 0)};
            case 0x0E: case 0x0F: case 0x10: case 0x11: case 0x12:
                return new byte[]{(byte) Integer.parseInt(value)};
            default: // text items: model, serial number, firmware, font, BLE version
                return value.getBytes(StandardCharsets.US_ASCII);
        }
    }

    /**
     * The reply values come from a properties file or the defaults in ITEMS, not from a printer; a
     * file that fails to load is ignored.
     */
    private static Properties loadSettings() {
        Properties properties = new Properties();
        try (InputStream in = RTPrinter.class.getResourceAsStream("/printer.properties")) {
            if (in != null) {
                properties.load(in);
                return properties;
            }
        } catch (Exception ignored) {
        }
        try (InputStream in = new FileInputStream("stubs/printer/printer.properties")) {
            properties.load(in);
        } catch (Exception ignored) {
            // no settings file: the defaults in ITEMS answer
        }
        return properties;
    }
}
