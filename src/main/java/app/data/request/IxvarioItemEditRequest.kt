/*
 * Sealed base that gives every edit request the editing group member and the item; it cannot be
 * created directly, and a when over its subclasses can be exhaustive.
 */
package app.data.request

import ixvario.screen.IxvarioItem
import app.almanac.GroupMember

sealed class IxvarioItemEditRequest(
    val editUser: GroupMember,
    val ixvarioItem: IxvarioItem,
)
