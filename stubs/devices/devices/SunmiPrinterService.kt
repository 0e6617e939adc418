// Stand-in for the built-in Sunmi/Woyou printer service (a device): the package
// woyou.aidlservice.jiuiv5 installed in Robolectric's package manager, and binding its service
// delivers this binder. It keeps every call as a receipt line in `received`: text with the
// alignment and font size in force, line feeds, raw bytes in hex.
package devices

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import f3.a_2
import f3.b_2
import org.robolectric.Shadows.shadowOf

class SunmiPrinterService : b_2.a_2() {
  val received = mutableListOf<String>()
  private var alignment = 0
  private var fontSize = 24f

  override fun d(callback: a_2?) {
    alignment = 0
    fontSize = 24f
    received += "[init]"
  }

  override fun g(alignment: Int, callback: a_2?) {
    this.alignment = alignment
  }

  override fun h(fontSize: Float, callback: a_2?) {
    this.fontSize = fontSize
  }

  override fun a(text: String?, callback: a_2?) {
    val align = listOf("left", "center", "right").getOrElse(alignment) { "align $alignment" }
    text.orEmpty().removeSuffix("\n").split("\n").forEach { received += "[$align $fontSize] $it" }
  }

  override fun e(lines: Int, callback: a_2?) {
    received += "[feed $lines]"
  }

  override fun b(data: ByteArray?, callback: a_2?) {
    received += "[raw ${(data ?: ByteArray(0)).joinToString(" ") { "%02X".format(it) }}]"
  }

  companion object {
    private const val PACKAGE = "woyou.aidlservice.jiuiv5"

    fun install(application: Application): SunmiPrinterService {
      val service = SunmiPrinterService()
      shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = PACKAGE })
      // Binding through Robolectric delivers this binder in the app's own process, so
      // queryLocalInterface finds it; the real service runs in its own app's process.
      shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        Intent("$PACKAGE.IWoyouService").setPackage(PACKAGE),
        ComponentName(PACKAGE, "$PACKAGE.PrinterService"),
        service,
      )
      return service
    }
  }
}
