/*
 * Sealed dispatcher base type whose subclasses must each expose an `immediate` variant.
 */
package dispatchers

import j7.I0_2
import j7.X

internal sealed class HandlerDispatcher : I0_2(), X {
  abstract val immediate: HandlerDispatcher
}
