// Stand-in for the Sunmi/Woyou printer service's callback interface (AIDL, served by no registry):
// i the returned text, f a raised error, c a run result. a_3 is the binder base that callers extend.
package f3

import android.os.Binder

interface a_2 {
  fun i(text: String?)

  fun f(code: Int, msg: String?)

  fun c(value: Boolean)

  abstract class a_3 : Binder(), a_2
}
