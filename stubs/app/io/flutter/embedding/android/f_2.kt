// Stand-in for the Flutter activity (a host, not served by any registry): an Activity that makes
// its engine in onCreate and hands it to E(engine) to be configured, as the real one does.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.a_2

open class f_2 : Activity() {
  lateinit var flutterEngine: a_2
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = a_2()
    E(flutterEngine)
  }

  open fun E(flutterEngine: a_2) = Unit
}
