package com.dordefen.printerutility.data.model

/**
 * One file the server offers for a printer (GetFirmwareFontsByPrinterModel): its type (Firmware,
 * Font or BLE), version and printer model, and the name and URL it is downloaded under.
 */
data class FirmWareFontResult(
    val type: String?,
    val version: String?,
    val model: String?,
    val fileName: String?,
    val url: String?
)
