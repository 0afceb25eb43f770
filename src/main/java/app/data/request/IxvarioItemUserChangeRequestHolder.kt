/*
 * Wraps one item change request in a holder with a single read-only property and no logic.
 */
package app.data.request

import app.ixvario.model.IxvarioItemChangeRequest

class IxvarioItemUserChangeRequestHolder(
    val ixvarioItemUserChangeRequest: IxvarioItemChangeRequest,
)
