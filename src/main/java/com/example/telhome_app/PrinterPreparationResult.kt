/*
 * Carries printer readiness, backend, message, an optional device path and logs, and flattens them
 * into a map keyed by field name.
 */
package com.example.telhome_app

internal data class PrinterPreparationResult(
  val ready: Boolean,
  val backend: String,
  val message: String,
  val devicePath: String? = null,
  val logs: List<String> = emptyList(),
) {
  fun toMap(): Map<String, Any?> = mapOf(
    "ready" to ready,
    "backend" to backend,
    "message" to message,
    "devicePath" to devicePath,
    "logs" to logs,
  )
}
