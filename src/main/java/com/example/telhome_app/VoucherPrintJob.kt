/*
 * Converts a map payload taken from a call into a flat voucher print job. It reads top-level
 * fields and nested "ticket" and "worker" maps, trims every value, and fills in defaults or nulls
 * for missing or blank entries.
 */
package com.example.telhome_app

import c2.i_2
import java.util.Locale

internal data class VoucherPrintJob(
  val appName: String,
  val statusMessage: String,
  val created: Boolean,
  val code: String,
  val mealName: String,
  val workerName: String,
  val workerRut: String,
  val ticketDateLabel: String,
  val issuedTimeLabel: String,
  val channel: String,
  val company: String?,
  val employeeCode: String?,
  val department: String?,
  val statusLabel: String?,
  val observation: String?,
) {
  companion object {
    fun fromCall(call: i_2): VoucherPrintJob {
      // A missing or non-map payload becomes an empty map, so every field falls back to its
      // default instead of throwing. Missing nested maps are handled the same way.
      val payload = call.b as? Map<String, Any?> ?: emptyMap()
      val ticket = payload["ticket"] as? Map<String, Any?> ?: emptyMap()
      val worker = payload["worker"] as? Map<String, Any?> ?: emptyMap()

      return VoucherPrintJob(
        appName = payload["appName"].stringOrDefault("TELHOME"),
        statusMessage = payload["message"].stringOrDefault(""),
        created = payload["created"] == true,
        code = ticket["code"].stringOrDefault(""),
        mealName = ticket["mealName"].stringOrDefault(""),
        workerName = ticket["workerName"].stringOrDefault(worker["fullName"].stringOrDefault("")),
        workerRut = ticket["workerRut"].stringOrDefault(worker["formattedRut"].stringOrDefault("")),
        ticketDateLabel = ticket["ticketDateLabel"].stringOrDefault(""),
        issuedTimeLabel = ticket["issuedTimeLabel"].stringOrDefault(""),
        channel = ticket["channel"].stringOrDefault("").uppercase(Locale.ROOT),
        company = worker["company"].nonBlankOrNull(),
        employeeCode = worker["employeeCode"].nonBlankOrNull(),
        department = worker["department"].nonBlankOrNull(),
        statusLabel = worker["statusLabel"].nonBlankOrNull(),
        observation = worker["observation"].nonBlankOrNull(),
      )
    }

    /**
     * A non-null value is converted with toString() and trimmed, and an empty result takes the
     * default. For example, 42 gives "42", while null or "  " gives the default.
     */
    private fun Any?.stringOrDefault(default: String): String =
      (this?.toString()?.trim() ?: "").ifEmpty { default }

    /**
     * This applies the same trimming, but blank or null becomes null, so each optional worker
     * field is either absent or non-blank.
     */
    private fun Any?.nonBlankOrNull(): String? =
      (this?.toString()?.trim() ?: "").ifEmpty { null }
  }
}
