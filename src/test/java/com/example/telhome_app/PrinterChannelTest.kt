/*
 * Runs the printer bridge end to end under Robolectric. Each test first attaches a USB printer or
 * installs the printer service as it needs, then starts MainActivity and sends method calls
 * through the engine's messenger on telhome/printer, reading the reply maps. Reply records whether
 * and how the handler answered, so a test can show a call left pending until a looper run or a
 * permission broadcast completes it. USB output collects in UsbReceiptPrinter.received, which
 * every test shares and which attach empties. Order matters: a printer attached before start is
 * found by the startup search, and one attached after start needs a call that searches again.
 */
package com.example.telhome_app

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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The jobs, run as the program joins them: MainActivity started, calls sent on telhome/printer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbPrinterConnection::class])
class PrinterChannelTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Its shadow holds the attached devices, so grantPermission and removeUsbDevice through it
   * change what later calls find.
   */
  private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
  private lateinit var activity: ActivityController<MainActivity>

  /**
   * department is blank so the Sunmi test can check that no department line appears, and
   * observation is long enough to need several bulk transfers.
   */
  private val voucher = mapOf(
    "appName" to "Casino Norte",
    "message" to "Buen provecho.",
    "created" to true,
    "ticket" to mapOf("code" to "A-1042", "mealName" to "Almuerzo", "channel" to "totem"),
    "worker" to mapOf(
      "fullName" to "Maria Soto",
      "formattedRut" to "12.345.678-5",
      "department" to "  ",
      "observation" to "x".repeat(3000),
    ),
  )

  /** The reply handed to the handler; answered stays false until it is given. */
  private class Reply : j_2.d_2 {
    // Either reply method sets this, so a test can read it before idling to prove the call is
    // still waiting.
    var answered = false
    var notImplemented = false
    // Stays null after c(), so call() on a not-implemented method throws on its !!.
    var value: Map<*, *>? = null

    override fun b(value: Any?) {
      answered = true
      // A null or non-map success value throws here, inside the handler.
      this.value = value as Map<*, *>
    }

    override fun c() {
      answered = true
      notImplemented = true
    }
  }

  private fun start() {
    // setup() drives the activity to resumed, and the bridge's startup search runs inside it; the
    // first test finds that search's log right after.
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  private fun send(method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    // The engine's messenger hands the call straight to the handler that MainActivity registered,
    // and the reply may be answered now or only later.
    activity.get().flutterEngine.j().i().send("telhome/printer", i_2(method, arguments), reply)
    return reply
  }

  /**
   * Only for calls answered synchronously; a pending call leaves value null and fails here.
   */
  private fun call(method: String, arguments: Any? = null): Map<*, *> = send(method, arguments).value!!

  /**
   * Service binding and broadcasts are delivered as queued main-looper tasks, so nothing they
   * trigger happens until this runs.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun answerPermission(device: UsbDevice, granted: Boolean) {
    // Granting first makes UsbManager agree with the EXTRA_PERMISSION_GRANTED that the broadcast
    // carries.
    if (granted) usbManager.grantPermission(device)
    app.sendBroadcast(
      Intent("com.example.telhome_app.USB_PERMISSION").setPackage(app.packageName)
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
    )
    // Receivers run on the main looper, so the bridge handles the answer only after this idle.
    idle()
  }

  /**
   * Reads every byte written since the last attach.
   */
  private fun printed() = String(UsbReceiptPrinter.received.toByteArray(), charset("CP850"))

  @Test
  fun startSearchesOnceAndStopUnregistersThePermissionReceiver() {
    start()
    assertEquals("com.example.telhome_app", activity.get().packageName)
    val status = call("getPrinterDebugStatus")
    // forceRefresh=true shows the search ran at startup, before any call from Dart.
    assertTrue(status["logs"].toString().contains("Iniciando diagnostico de impresora. forceRefresh=true"))
    assertEquals("none", status["backend"])

    activity.destroy()
    answerPermission(UsbReceiptPrinter.attach(app, hasPermission = false), granted = false)
    // The handler still answers after destroy, because the engine's messenger keeps it; only the
    // permission receiver is gone, so the answer is never logged.
    assertFalse(call("getPrinterDebugStatus")["logs"].toString().contains("Respuesta de permiso USB"))
  }

  @Test
  fun preparePrinterSearchesAgainAndFindsTheKnownUsbPrinter() {
    start()
    // No device exists yet, so the search finds nothing; the second preparePrinter must search
    // again to see the device attached after it.
    assertEquals(false, call("preparePrinter")["ready"])
    UsbReceiptPrinter.attach(app, hasPermission = true)
    val status = call("preparePrinter")
    assertEquals(true, status["ready"])
    assertEquals("usb", status["backend"])
    assertEquals("/dev/bus/usb/001/002", status["devicePath"])
  }

  @Test
  fun getPrinterDebugStatusRepliesTheLastStatusWithoutSearching() {
    start()
    UsbReceiptPrinter.attach(app, hasPermission = true)
    val status = call("getPrinterDebugStatus")
    assertEquals(false, status["ready"])
    assertEquals("none", status["backend"])
    // The logs show exactly one diagnostic run, the one from startup, so this call did not search
    // and the printer attached after start stays unseen.
    assertEquals(1, Regex("Iniciando diagnostico").findAll(status["logs"].toString()).count())
  }

  @Test
  fun printVoucherSendsTheVoucherToTheUsbPrinter() {
    // Attached with permission before start, so the startup search picks USB and the print needs
    // no permission round.
    UsbReceiptPrinter.attach(app, hasPermission = true)
    start()
    val reply = call("printVoucher", voucher)
    assertEquals(true, reply["success"])
    assertEquals("usb", reply["backend"])
    val text = printed()
    assertTrue(text.contains("\u001B@\u001Bt\u0002"))
    // The app name is upper-cased in the header.
    assertTrue(text.contains("CASINO NORTE\n"))
    assertTrue(text.contains("A-1042\n"))
    assertTrue(text.contains("Trabajador    : Maria Soto\nRUT           : 12.345.678-5\n"))
    assertTrue(text.contains("Canal         : TOTEM\n"))
    // 3000 characters go in more than one 2048-byte bulk transfer and arrive whole, in order.
    assertTrue(text.contains("Observaciones :\n${"x".repeat(3000)}\n---"))
    // The receipt ends by feeding lines and then cutting the paper.
    assertTrue(text.endsWith("\u001Bd\u0004\u001DVB\u0000"))
  }

  @Test
  fun printVoucherWaitsForTheSunmiBindAndPrintsOnceConnected() {
    val service = SunmiPrinterService.install(app)
    // Only create(): the bind to the printer service is queued but not delivered, so the print has
    // to wait for it.
    activity = Robolectric.buildActivity(MainActivity::class.java).create()
    val reply = send("printVoucher", voucher)
    assertFalse(reply.answered)
    idle()
    assertEquals(true, reply.value!!["success"])
    assertEquals("sunmi", reply.value!!["backend"])
    // Each entry has the alignment and font size in force when the line was sent: the code is
    // centered at 32, the worker line left-aligned at 22.
    assertTrue(service.received.contains("[center 32.0] A-1042"))
    assertTrue(service.received.contains("[left 22.0] Trabajador    : Maria Soto"))
    assertFalse(service.received.any { it.contains("Departamento") })
  }

  @Test
  fun printTestVoucherFallsBackToAcme() {
    UsbReceiptPrinter.attach(app, hasPermission = true)
    start()
    // A blank appName falls back to the default name.
    assertEquals(true, call("printTestVoucher", mapOf("appName" to "  "))["success"])
    assertTrue(printed().contains("ACME\n"))
    assertTrue(printed().contains("PRUEBA USB\n"))
  }

  @Test
  fun anyOtherMethodIsNotImplemented() {
    start()
    assertTrue(send("openCashDrawer").notImplemented)
  }

  @Test
  fun aDeniedPermissionFailsTheWaitingPrintAndAGrantPrintsIt() {
    // Attached without permission, so a print must ask for it and wait for the answer.
    val device = UsbReceiptPrinter.attach(app, hasPermission = false)
    start()
    val denied = send("printVoucher", voucher)
    assertFalse(denied.answered)
    answerPermission(device, granted = false)
    assertEquals(false, denied.value!!["success"])
    assertEquals("Se detecto una impresora USB, pero Android no concedio permiso para usarla.", denied.value!!["message"])
    // Empty because attach emptied the shared buffer and the denied job wrote nothing.
    assertEquals("", printed())

    // The next print asks again rather than keeping the denial.
    val granted = send("printVoucher", voucher)
    assertFalse(granted.answered)
    answerPermission(device, granted = true)
    assertEquals(true, granted.value!!["success"])
    assertTrue(printed().contains("A-1042\n"))
  }

  @Test
  fun anUnpluggedPrinterFailsThatPrintAndTheNextSearchesAgain() {
    val device = UsbReceiptPrinter.attach(app, hasPermission = true)
    start()
    // Removed after the startup search chose it, so the print finds its chosen device gone.
    shadowOf(usbManager).removeUsbDevice(device)
    val failed = call("printVoucher", voucher)
    assertEquals(false, failed["success"])
    assertEquals("La impresora USB configurada ya no esta disponible.", failed["message"])

    // This attach also empties received, so only the retried print's bytes remain.
    UsbReceiptPrinter.attach(app, hasPermission = true)
    val printed = call("printVoucher", voucher)
    assertEquals(true, printed["success"])
    // The failure left no backend ready, so this print ran a new search first.
    assertTrue(printed["logs"].toString().contains("No habia backend listo. Se ejecutara una nueva deteccion"))
  }
}
