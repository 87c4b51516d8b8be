/*
 * Turns a printer's reply bytes into a PrinterInfoBean. parseMsgs checks the reply's hex text for
 * each query header 1F 1B 1A nn. For each one found, it writes nn into the shared commandPrefix
 * and calls extractPayload, which finds that header in the raw bytes and returns the
 * length-prefixed payload after it. Small helpers then decode each payload into a bean field.
 * Because commandPrefix is instance state rewritten before each lookup, every search depends on
 * the byte set just before it.
 */
package com.rt.printerlibrary.utils;

import com.rt.printerlibrary.bean.PrinterInfoBean;
import com.rt.printerlibrary.enumerate.PaperTypeEnum;
import com.rt.printerlibrary.enumerate.PrintModeEnum;
import com.rt.printerlibrary.enumerate.PrinterStatusEnum;

import java.util.ArrayList;

public class ParsePrinterInfoUtils {
    /**
     * Its last byte is overwritten in parseMsgs with the query id before each search.
     */
    private byte[] commandPrefix = {0x1F, 0x1B, 0x1A,0X01};
    /**
     * Convert 4 bytes (little-endian) to int
     */
    private int bytesToInt(byte[] b){
        // Any length other than 4 gives -1.
        if(b.length !=4){
            return -1;
        }
        // b[0] is least significant, and & 0xff stops sign extension. For example, {0x10, 0x27, 0,
        // 0} gives 0x2710 = 10000.
        return (b[3] & 0xff) << 24
                | (b[2] & 0xff) << 16
                | (b[1] & 0xff) << 8
                | (b[0] & 0xff);
    }


    private void parsePaperType(PrinterInfoBean bean,byte[] data){
        // Codes 0 to 2 map to paper types. Other values leave the bean's paper type as it was.
        switch (data[0]){
            case 0:
                bean.setPaperTypeEnum(PaperTypeEnum.CONTINOUS_PAPER);
                break;
            case 1:
                bean.setPaperTypeEnum(PaperTypeEnum.LABEL_PAPER);
                break;
            case 2:
                bean.setPaperTypeEnum(PaperTypeEnum.BLACK_MARK_PAPER);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the bytes after the first matching header: header at i, length byte at i+4, payload
     * from i+5. For example, 1F 1B 1A 01 03 41 42 43 yields a three-byte payload 41 42 43. It
     * returns null when no header is found, the length byte is missing, or the length runs past
     * the end.
     */
    private byte[] extractPayload(byte[] commandPrefix,byte[] data){
        for(int i=0;i<data.length;i++){
            // These bounds checks stop the scan once fewer than four bytes remain, so the header
            // comparison never reads past the array.
            if(i+1>=data.length)
                break;
            if(i+2>=data.length)
                break;
            if(i+3>=data.length)
                break;
            if(data[i] == commandPrefix[0] && data[i+1] == commandPrefix[1]
                    && data[i+2] == commandPrefix[2] && data[i+3] == commandPrefix[3] ){
                if(i+4>=data.length)
                    break;
                // The length byte is read as unsigned, 0 to 255. A zero length returns an empty
                // array, not null.
                int len = data[i+4] & 0xff;
                // A declared length longer than the remaining bytes ends the whole search; later
                // headers are not tried.
                if(len > data.length-(i+5))
                    break;
                byte[] payload = new byte[len];
                for(int j=0;j<len;j++){
                    payload[j] = data[i+5+j];
                }
                return payload;
            }
        }
        return null;
    }

    /**
     * Reads two bytes as an unsigned little-endian value, and any other length gives -1. For
     * example, {0x2C, 0x01} gives 0x012C = 300.
     */
    public static int ByteArrayToInt2(byte[] bRefArr){
        int iOutcome = 0;
        if (bRefArr.length != 2){
            iOutcome = -1;
        }
        else {
            iOutcome = 0;
            iOutcome = bRefArr[1] & 0xFF;
            iOutcome = iOutcome << 8;
            iOutcome = iOutcome + (bRefArr[0] & 0xFF);
        }
        return iOutcome;
    }
    private void parseLabelHeight(PrinterInfoBean bean,byte[] data){
        // The height is stored as a decimal string, so a payload that is not two bytes becomes
        // "-1".
        bean.setLabelHeightInMM(String.valueOf(ByteArrayToInt2(data)));
    }

    private void parsePrintMode(PrinterInfoBean bean,byte[] data){
        // 0 maps to thermal and 1 to ribbon, while any other byte leaves the mode unchanged.
        switch (data[0]){
            case 0:
                bean.setPrintModeEnum(PrintModeEnum.THERMAL);
                break;
            case 1:
                bean.setPrintModeEnum(PrintModeEnum.RIBBON);
                break;
        }
    }

    private void parsePrinterStatus(PrinterInfoBean bean,byte[] statusData){
        // Only the first payload byte carries status.
        byte bitVal = statusData[0];
        ArrayList<PrinterStatusEnum> printerStatusList = bean.getPrinterStatusEnumArrayList();
        //right shift get the value of 0th bit.If 1, means contained
        if(bitVal == 0){
            printerStatusList.clear();
            printerStatusList.add(PrinterStatusEnum.READY);
            return;
        }
        // The byte is signed, but shifting and masking with 1 still reads bits 0 to 6 correctly.
        if(((bitVal >> 0) & 1)==1){
            printerStatusList.add(PrinterStatusEnum.ERR_RAM);
        }

        if(((bitVal >> 1) & 1)==1){
            printerStatusList.add(PrinterStatusEnum.ERR_OVER_HEATED);
        }

        if(((bitVal >> 2) & 1)==1){
            printerStatusList.add(PrinterStatusEnum.ERR_LID_IS_OPEN);
        }

        if(((bitVal >> 3) & 1)==1){
            printerStatusList.add(PrinterStatusEnum.ERR_NO_PAPER);
        }

        if(((bitVal >> 4) & 1)==1){
            printerStatusList.add(PrinterStatusEnum.ERR_VOLTAGE);
        }

        if(((bitVal >> 5) & 1)==1){
            printerStatusList.add(PrinterStatusEnum.ERR_PAPER_STUCK);
        }

        if(((bitVal >> 6) & 1)==1){
            printerStatusList.add(PrinterStatusEnum.ERR_PRINT_PAUSE);
        }

        bean.setPrinterStatusEnumArrayList(printerStatusList);
    }

    public PrinterInfoBean parseMsgs(byte[] msgs){
        // The hex text only detects which headers occur; payloads are cut from the raw bytes.
        String strReceivedData = FuncUtils.ByteArrToHex(msgs).replace(" ","");
        strReceivedData.contains("1F1B1AFF");
        PrinterInfoBean infoBean = new PrinterInfoBean();
        // Each query is tested independently, so one reply may fill several fields, and absent
        // ones keep the bean's defaults.
        if(strReceivedData.contains("1F1B1A01")){//query printer model
            // The header byte is set before each extractPayload call so the search targets this
            // query's record.
            commandPrefix[3] = 0x01;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null)
                infoBean.setModel(new String(payload));

        }
        if(strReceivedData.contains("1F1B1A02")) {//query serial number
            commandPrefix[3] = 0x02;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null)
                infoBean.setSerialNumber(new String(payload));
        }
        if(strReceivedData.contains("1F1B1A03")){//query firmware version
            commandPrefix[3] = 0x03;
            byte[] payload = extractPayload(commandPrefix,msgs);
            // A missing payload gives an empty version, which then falls into the else branch for
            // the chip version.
            String firmwareVersion = payload != null ? new String(payload) : "";
            infoBean.setFirmwareVersion(firmwareVersion);
            //chip version judge
            if (firmwareVersion.contains("A43B0C")){
                infoBean.setChipVersion("GD207");
            }
            else{
                infoBean.setChipVersion("NXP");
            }
        }
        if(strReceivedData.contains("1F1B1A04")){//query font type
            commandPrefix[3] = 0x04;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null)
                infoBean.setFontType(new String(payload));
        }
        if(strReceivedData.contains("1F1B1A05")) {//query printed length
            commandPrefix[3] = 0x05;
            byte[] payload = extractPayload(commandPrefix,msgs);
            // The four-byte little-endian count is divided by 100, so 12345 becomes 123.45. A
            // missing or wrong-length payload gives -1, which becomes -0.01.
            int centimetres = payload != null ? bytesToInt(payload) : -1;
            infoBean.setPrintedLength((float) (centimetres*1.0/100));
        }
        if(strReceivedData.contains("1F1B1A06")) {//query printer status
            commandPrefix[3] = 0x06;
            byte[] payload = extractPayload(commandPrefix,msgs);
            // Single-byte fields read payload[0], so they also require a non-empty payload, while
            // string fields accept an empty one.
            if (payload != null && payload.length > 0)
                parsePrinterStatus(infoBean,payload);
        }
        if(strReceivedData.contains("1F1B1A07")) {//query printer mode
            commandPrefix[3] = 0x07;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                parsePrintMode(infoBean,payload);
        }
        if(strReceivedData.contains("1F1B1A08")) {//query boot positioning
            commandPrefix[3] = 0x08;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setBootPositioning(payload[0]==1);
        }
        if(strReceivedData.contains("1F1B1A09")) {//query label height
            commandPrefix[3] = 0x09;
            byte[] payload = extractPayload(commandPrefix,msgs);
            // No length check is needed here because ByteArrayToInt2 turns any wrong length into
            // -1.
            if (payload != null)
                parseLabelHeight(infoBean,payload);
        }
        if(strReceivedData.contains("1F1B1A0A")) {//query paper type
            commandPrefix[3] = 0x0A;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                parsePaperType(infoBean,payload);
        }

        if(strReceivedData.contains("1F1B1A0B")) {//query error reprint
            commandPrefix[3] = 0x0B;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setErrorReprint(payload[0]==1);
        }
        if(strReceivedData.contains("1F1B1A0C")) {//query prevent sticky paper
            commandPrefix[3] = 0x0C;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setPreventStickyPaper(payload[0]==1);
        }
        if(strReceivedData.contains("1F1B1A0D")) {//query special label feature
            commandPrefix[3] = 0x0D;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setSpecialLabel(payload[0]==1);
        }
        if(strReceivedData.contains("1F1B1A0E")) {//query speed
            commandPrefix[3] = 0x0E;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setSpeed(payload[0]);
        }
        if(strReceivedData.contains("1F1B1A0F")) {//query density
            commandPrefix[3] = 0x0F;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setDensity(payload[0]);
        }
        if(strReceivedData.contains("1F1B1A10")) {//query xStart
            commandPrefix[3] = 0x10;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setxStart(payload[0]);
        }
        if(strReceivedData.contains("1F1B1A11")) {//query yStart
            commandPrefix[3] = 0x11;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setyStart(payload[0]);
        }
        if(strReceivedData.contains("1F1B1A12")) {//query print stop positioning
            commandPrefix[3] = 0x12;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null && payload.length > 0)
                infoBean.setPrintStopPositioning(payload[0]);
        }
        if(strReceivedData.contains("1F1B1A14")) {//query bt version
            commandPrefix[3] = 0x14;
            byte[] payload = extractPayload(commandPrefix,msgs);
            if (payload != null)
                infoBean.setBtVersion(new String(payload));
        }
        // The bean is returned even when no header matched, holding only its defaults.
        return infoBean;
    }
}
