// Stand-in for the Flutter embedding's method channel (a host library that no registry serves):
// a named channel on a binary messenger. e(handler) registers the handler that answers the calls
// sent on that name; d_2 is the reply handed to it.
package c2

class j_2(private val messenger: b_2, private val name: String) {

  /** Answers one call through its reply. */
  fun interface c_2 {
    fun a(call: i_2, result: d_2)
  }

  /** The reply to one call: b(value) answers with success, c() answers "not implemented". */
  interface d_2 {
    fun b(value: Any?)

    fun c()
  }

  fun e(handler: c_2) = messenger.setHandler(name, handler)
}
