package app.data.request

import ixvario.screen.IxvarioItem
import app.almanac.GroupMember

/**
 * Carries only the inherited editUser and ixvarioItem, so its class alone tells it apart.
 */
class IxvarioItemUserEditCommandD(
    editUser: GroupMember,
    ixvarioItem: IxvarioItem,
) : IxvarioItemEditRequest(editUser, ixvarioItem)
