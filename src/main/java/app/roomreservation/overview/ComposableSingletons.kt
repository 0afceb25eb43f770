package app.roomreservation.overview

import A0.k_2
import I0.d_2
import app.main.StringIds
import j0.W_2
import r1.g_2
import x0.K0_2

/**
 * Each property is built once, on first access to this object, and reused afterwards.
 */
internal object ComposableSingletons {

  // Skips recomposition when the inputs are unchanged and the composer allows skipping
  val overviewIcon = d_2.c(
      -466398231,
      false,
  ) { composer: k_2, changed: Int ->
    if ((changed and 3) != 2 || !composer.u()) {
      K0_2.b(
          g_2.a(StringIds.overviewTitle, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
          0, 0, null, null, composer, 0, 0, 131070,
      )
    } else {
      composer.D()
    }
  }

  /**
   * Same shape as overviewIcon, but the lambda also receives a button scope that the body never
   * reads.
   */
  val buttonIcon = d_2.c(
      -920953383,
      false,
  ) { buttonScope: W_2, composer: k_2, changed: Int ->
    if ((changed and 0x11) != 16 || !composer.u()) {
      K0_2.b(
          g_2.a(StringIds.reserveButtonText, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
          0, 0, null, null, composer, 0, 0, 131070,
      )
    } else {
      composer.D()
    }
  }
}
