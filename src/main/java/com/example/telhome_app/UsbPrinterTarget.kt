/*
 * Names a USB device by its device name plus an interface index and an output endpoint index.
 */
package com.example.telhome_app

internal data class UsbPrinterTarget(
  val deviceName: String,
  val interfaceIndex: Int,
  val outEndpointIndex: Int,
)
