// Stand-in for a USB receipt printer (a device): VID 8137 / PID 8214 with one printer-class
// interface whose bulk OUT endpoint takes ESC/POS bytes, attached to Robolectric's UsbManager.
// Its connection is ShadowUsbPrinterConnection, which keeps what is written in `received`.
package devices

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf

object UsbReceiptPrinter {
  val received = ByteArrayOutputStream()

  fun attach(context: Context, hasPermission: Boolean): UsbDevice {
    received.reset()
    val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    val usbInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    usbInterface.setEndpoints(arrayOf(endpoint))
    val configuration = UsbConfiguration(1, "default", 0xC0, 50)
    configuration.setInterfaces(arrayOf(usbInterface))
    val device = UsbDevice.Builder(
      "/dev/bus/usb/001/002", 8137, 8214, 0, 0, 0, "POS", "Receipt Printer", "1.0",
      arrayOf(configuration), "0001", false, false, false, false, false,
    ).build(IUsbSerialReader.Default())
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, hasPermission)
    return device
  }
}
