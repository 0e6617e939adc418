// Stand-in for the Sunmi/Woyou printer service interface (AIDL, served by no registry): d init,
// g alignment, h font size, a text, e line feeds, b raw bytes. a_2 is the binder base of a service;
// its j(binder) gives the service behind a binder of this process, as the service runs beside the
// app here.
package f3

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface b_2 : IInterface {
  fun d(callback: f3.a_2?)

  fun g(alignment: Int, callback: f3.a_2?)

  fun h(fontSize: Float, callback: f3.a_2?)

  fun a(text: String?, callback: f3.a_2?)

  fun e(lines: Int, callback: f3.a_2?)

  fun b(data: ByteArray?, callback: f3.a_2?)

  abstract class a_2 : Binder(), b_2 {
    init {
      attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    companion object {
      private const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"

      /**
       * Unlike AIDL asInterface, a remote binder gives null here, not a proxy.
       */
      fun j(binder: IBinder?): b_2? = binder?.queryLocalInterface(DESCRIPTOR) as? b_2
    }
  }
}
