/*
 * Holds a voucher print job together with the result handle of its call.
 */
package com.example.telhome_app

import c2.j_2

internal data class PendingPrintRequest(
  val job: VoucherPrintJob,
  val result: j_2.d_2,
)
