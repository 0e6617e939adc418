// Stand-in for the Flutter engine (a host, not served by any registry): j() gives its Dart
// executor, whose i() is the binary messenger that the Dart side's channel calls arrive through.
package io.flutter.embedding.engine

import c2.b_2

class a_2 {
  private val dartExecutor = a_3()

  fun j(): a_3 = dartExecutor

  /** The Dart executor. */
  class a_3 {
    private val messenger = b_2()

    fun i(): b_2 = messenger
  }
}
