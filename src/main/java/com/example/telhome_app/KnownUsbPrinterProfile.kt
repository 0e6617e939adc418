/*
 * Pairs a USB vendor ID and product ID with a display label.
 */
package com.example.telhome_app

internal data class KnownUsbPrinterProfile(
  val vendorId: Int,
  val productId: Int,
  val label: String,
)
