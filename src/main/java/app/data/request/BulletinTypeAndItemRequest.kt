/*
 * Pairs a bulletin with its bulletin type in one immutable holder, with no checks or behaviour.
 */
package app.data.request

import app.bulletin2.Bulletin
import app.bulletin2.BulletinType

class BulletinTypeAndItemRequest(
    val bulletinType: BulletinType,
    val bulletinItem: Bulletin,
)
