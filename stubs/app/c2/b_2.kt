// Stand-in for the Flutter embedding's binary messenger: it hands a call sent on a channel name to
// the handler registered for that name, and the handler's reply back to the sender. This is how the
// Dart side's calls reach the app.
package c2

class b_2 {
  private val handlers = mutableMapOf<String, j_2.c_2>()

  fun setHandler(channel: String, handler: j_2.c_2) {
    handlers[channel] = handler
  }

  /** A channel with no handler answers "not implemented", as the Dart side sees it. */
  fun send(channel: String, call: i_2, reply: j_2.d_2) {
    // Calls and replies pass as objects here, not as codec-encoded bytes as in Flutter.
    handlers[channel]?.a(call, reply) ?: reply.c()
  }
}
