/*
 * Owns one PrinterBridge for the activity's life: it builds the bridge and refreshes its status on
 * creation, passes it the four printer method names that arrive on the "telhome/printer" channel,
 * and releases it on destroy.
 */
package com.example.telhome_app

import android.os.Bundle
import c2.j_2
import io.flutter.embedding.android.f_2
import io.flutter.embedding.engine.a_2

class MainActivity : f_2() {

  /**
   * This field is assigned in onCreate, and a channel call handled before that assignment would
   * throw, because a lateinit field cannot be read before it is set.
   */
  private lateinit var printerBridge: PrinterBridge

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    printerBridge = PrinterBridge(applicationContext)
    printerBridge.refreshStatus()
  }

  // Registers the printer method channel on the engine's messenger.
  override fun E(flutterEngine: a_2) {
    super.E(flutterEngine)

    j_2(
      flutterEngine.j().i(),
      "telhome/printer"
    ).e { call, result ->
      when (call.a) {
        "preparePrinter" -> printerBridge.refreshStatus(result)
        "getPrinterDebugStatus" -> result.b(printerBridge.statusSnapshot())
        "printVoucher" -> printerBridge.printTicket(call, result)
        "printTestVoucher" -> printerBridge.printTestTicket(call, result)
        else -> result.c()
      }
    }
  }

  override fun onDestroy() {
    printerBridge.release()
    super.onDestroy()
  }
}
