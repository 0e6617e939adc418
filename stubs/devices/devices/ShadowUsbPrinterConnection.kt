// Stand-in for the connection to the USB receipt printer (a device), as a Robolectric shadow of
// UsbDeviceConnection: it keeps every bulk OUT byte in UsbReceiptPrinter.received and answers the
// USB printer-class requests SOFT_RESET and GET_PORT_STATUS (selected, no error, paper present).
package devices

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class ShadowUsbPrinterConnection {
  @Implementation
  protected fun claimInterface(usbInterface: UsbInterface, force: Boolean) = true

  @Implementation
  protected fun releaseInterface(usbInterface: UsbInterface) = true

  @Implementation
  protected fun controlTransfer(
    requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
  ): Int = when {
    requestType == 0x21 && request == 0x02 -> 0
    requestType == 0xA1 && request == 0x01 && buffer != null && length >= 1 -> {
      buffer[0] = 0x18
      1
    }
    else -> -1
  }

  /**
   * Takes every write whole, ignoring endpoint and timeout; the real class may transfer fewer
   * bytes or fail with a negative count.
   */
  @Implementation
  protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    UsbReceiptPrinter.received.write(buffer, offset, length)
    return length
  }

  @Implementation
  protected fun close() = Unit
}
