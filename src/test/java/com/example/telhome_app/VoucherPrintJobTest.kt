/*
 * Tests VoucherPrintJob.fromCall on bare method calls, with no activity or device. They fix the
 * defaults for arguments that are not a map, show that ticket fields win over worker fields and
 * that blank ones fall back, show that created needs the Boolean true, and show that optional
 * worker fields are trimmed, omitted or turned into text.
 */
package com.example.telhome_app

import c2.i_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoucherPrintJobTest {
  private fun job(arguments: Any?) = VoucherPrintJob.fromCall(i_2("printVoucher", arguments))

  @Test
  fun argumentsThatAreNoMapGiveTheDefaults() {
    val job = job("A-1042")
    assertEquals("TELHOME", job.appName)
    assertEquals("", job.code)
    assertEquals("", job.workerName)
    assertFalse(job.created)
    assertNull(job.company)
  }

  @Test
  fun ticketValuesComeBeforeWorkerValuesAndBlankOnesFallBack() {
    val job = job(
      mapOf(
        "ticket" to mapOf("workerName" to " Ana Rojas ", "workerRut" to "  "),
        "worker" to mapOf("fullName" to "Maria Soto", "formattedRut" to "12.345.678-5"),
      ),
    )
    assertEquals("Ana Rojas", job.workerName)
    assertEquals("12.345.678-5", job.workerRut)
  }

  @Test
  fun createdIsTrueOnlyForTrueAndTheChannelIsUpperCased() {
    assertFalse(job(mapOf("created" to "true")).created)
    assertTrue(job(mapOf("created" to true)).created)
    assertEquals("TOTEM", job(mapOf("ticket" to mapOf("channel" to "totem"))).channel)
  }

  @Test
  fun blankOptionalWorkerFieldsAreLeftOutAndOthersBecomeText() {
    // 42 is an Int and comes out as "42"; null and blank values are both left out.
    val job = job(mapOf("worker" to mapOf("company" to "   ", "employeeCode" to 42, "observation" to null)))
    assertNull(job.company)
    assertEquals("42", job.employeeCode)
    assertNull(job.observation)
  }
}
