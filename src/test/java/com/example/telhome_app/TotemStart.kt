/*
 * Runs as a single Robolectric test driven by system properties. printer decides which device, if
 * any, exists before MainActivity starts; calls names a JSON file of method and arguments entries
 * that are sent one at a time. After startup and after every call, settle drains the main looper
 * and answers any outstanding USB permission request with the result the printer value implies, so
 * a print waiting on permission finishes before the next call. Replies are printed with only their
 * new log lines, tracked in shownLogs, and the USB bytes are finally rendered by escPosText.
 */
package com.example.telhome_app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import c2.i_2
import c2.j_2
import devices.ShadowUsbPrinterConnection
import devices.SunmiPrinterService
import devices.UsbReceiptPrinter
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start (README): plays the host and the Dart side. Robolectric starts MainActivity with the
 * printer named by -Dprinter attached, each call of the JSON file -Dcalls goes on telhome/printer,
 * and the replies, then what the printer received, are printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbPrinterConnection::class])
class TotemStart {
  private val app = RuntimeEnvironment.getApplication()
  private val printer = System.getProperty("printer", "none")
  private var shownLogs: List<*> = emptyList<Any>()

  @Test
  fun run() {
    val sunmi = if (printer == "sunmi") SunmiPrinterService.install(app) else null
    // usb-grant and usb-deny attach without permission, so the bridge must ask and settle answers
    // according to the name; sunmi attaches no USB device.
    val usbDevice = when (printer) {
      "none", "sunmi" -> null
      "usb" -> UsbReceiptPrinter.attach(app, hasPermission = true)
      "usb-grant", "usb-deny" -> UsbReceiptPrinter.attach(app, hasPermission = false)
      else -> error("Unknown printer '$printer': none, sunmi, usb, usb-grant or usb-deny.")
    }
    // setup() also runs the startup search, which may open a permission request for settle to
    // answer at once.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    settle(usbDevice)
    val messenger = activity.get().flutterEngine.j().i()
    // With -Dcalls unset, getProperty gives null and File throws.
    val calls = JSONArray(File(System.getProperty("calls")).readText())
    for (index in 0 until calls.length()) {
      val entry = calls.getJSONObject(index)
      val method = entry.getString("method")
      // Arguments go through plain so the handler gets the types Flutter's codec would give; a
      // missing arguments key gives null.
      messenger.send("telhome/printer", i_2(method, plain(entry.opt("arguments"))), object : j_2.d_2 {
        override fun b(value: Any?) = printReply(method, value)

        override fun c() = println("$method -> not implemented")
      })
      // Settling after each call lets a pending reply arrive before the next call is sent.
      settle(usbDevice)
    }
    println("== the printer ($printer) received ==")
    sunmi?.received?.forEach(::println)
    // Holds only what was written since attach.
    if (usbDevice != null) println(escPosText(UsbReceiptPrinter.received.toByteArray()))
    activity.destroy()
  }

  /** Runs the main looper; a USB permission request that the bridge opened is answered as the system would. */
  private fun settle(usbDevice: UsbDevice?) {
    shadowOf(Looper.getMainLooper()).idle()
    val request = Intent("com.example.telhome_app.USB_PERMISSION").setPackage(app.packageName)
    // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so this tells whether the
    // bridge asked for permission with this intent and request code 0, without creating one.
    val asked = PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
    // The none and sunmi runs always return here, having no device to answer for.
    if (usbDevice == null || asked == null) return
    val granted = printer == "usb-grant"
    println("(the system answers the USB permission request: granted=$granted)")
    if (granted) (app.getSystemService(Context.USB_SERVICE) as UsbManager).grantPermission(usbDevice)
    // Cancelling removes the request, so the next settle does not answer it a second time.
    asked.cancel()
    // The same intent, now with the device and the result extras, is delivered as the system's
    // answer.
    app.sendBroadcast(
      request.putExtra(UsbManager.EXTRA_DEVICE, usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
    )
    // The receiver runs only when the looper is idled again.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Prints the reply's fields, and of its logs the lines that the last reply had not shown. */
  private fun printReply(method: String, value: Any?) {
    println("$method ->")
    (value as Map<*, *>).forEach { (key, item) ->
      if (key != "logs") println("  $key: $item")
    }
    // A reply without a logs list throws here.
    val logs = value["logs"] as List<*>
    // The bridge keeps its newest 250 lines: skip is how many of the last reply's lines it dropped since.
    val skip = (0..shownLogs.size).first { logs.take(shownLogs.size - it) == shownLogs.drop(it) }
    // Continuing the example, drop(3 - 1) prints only d; with no overlap at all, skip equals the
    // old size and every line prints.
    logs.drop(shownLogs.size - skip).forEach { println("    log: $it") }
    shownLogs = logs
  }

  /** JSON as Flutter's codec hands it over: Maps, Lists, Strings, numbers, Booleans and null. */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    // Compared by equality, so JSON null arrives at the handler as null.
    JSONObject.NULL -> null
    else -> value
  }

  /** CP850 text, with ESC/GS commands and other control bytes in hex, such as <1B 40>. */
  private fun escPosText(bytes: ByteArray): String {
    val out = StringBuilder()
    var hex = false
    var index = 0
    while (index < bytes.size) {
      // Masking gives 0..255, because Kotlin bytes are signed.
      val byte = bytes[index].toInt() and 0xFF
      // ESC and GS start commands; the byte after each goes into hex with it, so a command letter
      // is not printed as text.
      val command = byte == 0x1B || byte == 0x1D
      // Line feeds stay as text, which keeps the receipt's line breaks.
      if (command || (byte < 0x20 && byte != 0x0A)) {
        // Two bytes, or one when ESC or GS is the last byte.
        val count = if (command) minOf(2, bytes.size - index) else 1
        // Adjacent hex bytes share one group: only the first opens it with "<", and later ones are
        // space-separated. Example: 1B 40 1B 74 02 gives <1B 40 1B 74 02>; for 1D 56 42 00, the 42
        // after the pair prints as B, giving <1D 56>B<00>.
        repeat(count) { out.append(if (hex) " " else "<").append("%02X".format(bytes[index + it])); hex = true }
        index += count
      } else {
        if (hex) out.append(">")
        hex = false
        // Each byte is decoded alone, which works because CP850 is a single-byte code page.
        out.append(String(bytes, index, 1, charset("CP850")))
        index++
      }
    }
    if (hex) out.append(">")
    return out.toString()
  }
}
