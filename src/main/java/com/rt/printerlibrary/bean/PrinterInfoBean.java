/*
 * Holds one snapshot of a printer's identity, counters, status flags and print settings as public
 * fields with matching getters and setters. toString turns it into a multi-line text report. Each
 * report line has the form "Label---value". The status list is the only field set up by the
 * constructor, which lets toString run on a freshly built instance.
 */
package com.rt.printerlibrary.bean;

import com.rt.printerlibrary.enumerate.PaperTypeEnum;
import com.rt.printerlibrary.enumerate.PrintModeEnum;
import com.rt.printerlibrary.enumerate.PrinterStatusEnum;

import java.util.ArrayList;

public class PrinterInfoBean {

	public String model;
	public String serialNumber;
	public String firmwareVersion;
	public String fontType;
	/**
	 * toString prints this value followed by " m", so it is reported in metres.
	 */
	public float printedLength;
	/**
	 * Starts empty. toString writes one "Printer Status" line per entry in list order, so
	 * duplicate entries produce repeated lines.
	 */
	public ArrayList<PrinterStatusEnum> printerStatusEnumArrayList;
	public PrintModeEnum printModeEnum;
	public boolean bootPositioning;
	/**
	 * Kept as text rather than a number; toString appends " mm" after it, so a value of "40" is
	 * reported as "Label Height---40 mm".
	 */
	public String labelHeightInMM;
	public PaperTypeEnum paperTypeEnum;
	public boolean errorReprint;
	public boolean preventStickyPaper;
	public boolean specialLabel;
	/**
	 * The explicit zero matches the int default, so speed and density read 0 until set.
	 */
	public int speed = 0;
	public int density = 0;
	public int xStart;
	public int yStart;
	public int printStopPositioning;
	public String chipVersion;
	public String btVersion;
	/**
	 * Creating the list here lets toString iterate statuses without a null check when no setter
	 * has been called.
	 */
	public PrinterInfoBean() {
		printerStatusEnumArrayList = new ArrayList<PrinterStatusEnum>();
	}

	public String getBtVersion() {
		return btVersion;
	}

	public void setBtVersion(String btVersion) {
		this.btVersion = btVersion;
	}

	public String getChipVersion() {
		return chipVersion;
	}

	public void setChipVersion(String chipVersion) {
		this.chipVersion = chipVersion;
	}

	public int getxStart() {
		return xStart;
	}

	public void setxStart(int xStart) {
		this.xStart = xStart;
	}

	public int getyStart() {
		return yStart;
	}

	public void setyStart(int yStart) {
		this.yStart = yStart;
	}

	/**
	 * Returns the stored int unchanged; unlike the other is-accessors, it does not yield a
	 * boolean.
	 */
	public int isPrintStopPositioning() {
		return printStopPositioning;
	}

	public void setPrintStopPositioning(int printStopPositioning) {
		this.printStopPositioning = printStopPositioning;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getFontType() {
		return fontType;
	}

	public void setFontType(String fontType) {
		this.fontType = fontType;
	}

	public float getPrintedLength() {
		return printedLength;
	}

	public void setPrintedLength(float printedLength) {
		this.printedLength = printedLength;
	}

	/**
	 * Returns the live list rather than a copy, so callers can add statuses directly and they will
	 * appear in toString.
	 */
	public ArrayList<PrinterStatusEnum> getPrinterStatusEnumArrayList() {
		return printerStatusEnumArrayList;
	}

	/**
	 * Stores the caller's reference, so later changes to that list are visible here; passing null
	 * makes toString throw when it reaches the status loop.
	 */
	public void setPrinterStatusEnumArrayList(
			ArrayList<PrinterStatusEnum> printerStatusEnumArrayList) {
		this.printerStatusEnumArrayList = printerStatusEnumArrayList;
	}

	public PrintModeEnum getPrintModeEnum() {
		return printModeEnum;
	}

	public void setPrintModeEnum(PrintModeEnum printModeEnum) {
		this.printModeEnum = printModeEnum;
	}

	public boolean isBootPositioning() {
		return bootPositioning;
	}

	public void setBootPositioning(boolean bootPositioning) {
		this.bootPositioning = bootPositioning;
	}

	public String getLabelHeightInMM() {
		return labelHeightInMM;
	}

	public void setLabelHeightInMM(String labelHeightInMM) {
		this.labelHeightInMM = labelHeightInMM;
	}

	public PaperTypeEnum getPaperTypeEnum() {
		return paperTypeEnum;
	}

	public void setPaperTypeEnum(PaperTypeEnum paperTypeEnum) {
		this.paperTypeEnum = paperTypeEnum;
	}

	public boolean isErrorReprint() {
		return errorReprint;
	}

	public void setErrorReprint(boolean errorReprint) {
		this.errorReprint = errorReprint;
	}

	public boolean isPreventStickyPaper() {
		return preventStickyPaper;
	}

	public void setPreventStickyPaper(boolean preventStickyPaper) {
		this.preventStickyPaper = preventStickyPaper;
	}

	public boolean isSpecialLabel() {
		return specialLabel;
	}

	public void setSpecialLabel(boolean specialLabel) {
		this.specialLabel = specialLabel;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getDensity() {
		return density;
	}

	public void setDensity(int density) {
		this.density = density;
	}
	@Override
	public String toString() {
		// Null String or enum fields are appended as the text "null" instead of failing. For
		// example, an unset model yields "Model---null".
		StringBuffer stringBuffer = new StringBuffer("");
		stringBuffer.append("Model").append("---").append(model).append("\n");
		stringBuffer.append("Serial Number").append("---")
				.append(serialNumber).append("\n");

		stringBuffer.append("Firmware Version").append("---")
				.append(firmwareVersion).append("\n");
		stringBuffer.append("Font").append("---").append(fontType)
				.append("\n");
        stringBuffer.append("Printed Length").append("---")
				.append(printedLength).append(" m\n");
		// Loops by index over the current list, so the report reflects whatever list is assigned
		// at the time of the call.
		for (int i = 0; i < printerStatusEnumArrayList.size(); i++) {
			stringBuffer.append("Printer Status").append("---")
					.append(printerStatusEnumArrayList.get(i)).append("\n");
		}
		stringBuffer.append("Print Mode").append("---").append(printModeEnum)
				.append("\n");
		stringBuffer.append("Boot Positioning").append("---")
				.append(bootPositioning).append("\n");
		stringBuffer.append("Label Height").append("---")
				.append(labelHeightInMM).append(" mm").append("\n");
		stringBuffer.append("Paper type").append("---").append(paperTypeEnum)
				.append("\n");
		stringBuffer.append("Error reprint").append("---")
				.append(errorReprint).append("\n");
		stringBuffer.append("Prevent sticky paper").append("---")
				.append(preventStickyPaper).append("\n");
		stringBuffer.append("Special label").append("---")
				.append(specialLabel).append("\n");
		stringBuffer.append("Speed").append("---").append(speed).append("\n");
		stringBuffer.append("Density").append("---").append(density)
				.append("\n");
		stringBuffer.append("X-start").append("---").append(xStart)
				.append("\n");
		stringBuffer.append("Y-start").append("---").append(yStart)
				.append("\n");
		stringBuffer.append("Print Stop positioning").append("---")
				.append(printStopPositioning).append("\n");
		// The report ends with the chipset version; btVersion is not written to it.
		stringBuffer.append("Chipset version").append("---")
				.append(chipVersion).append("\n");
		return stringBuffer.toString();
	}
}
