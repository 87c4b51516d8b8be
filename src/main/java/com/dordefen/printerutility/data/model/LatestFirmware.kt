package com.dordefen.printerutility.data.model

/**
 * One entry of the server's latest-firmware list (GetFirmwareForMattPrinters): the printer model,
 * its chipset and the newest firmware version for them.
 */
data class LatestFirmware(
    val model: String?,
    val chipset: String,
    val version: String?
)
