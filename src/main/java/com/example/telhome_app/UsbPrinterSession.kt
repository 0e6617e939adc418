/*
 * Bundles an open USB connection with an interface and an endpoint, so that one close() call
 * releases the interface and then closes the connection.
 */
package com.example.telhome_app

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.Closeable

internal data class UsbPrinterSession(
  val connection: UsbDeviceConnection,
  val usbInterface: UsbInterface,
  val endpoint: UsbEndpoint,
) : Closeable {
  override fun close() {
    // A failing release is swallowed, so connection.close() still runs.
    runCatching { connection.releaseInterface(usbInterface) }
    connection.close()
  }
}
