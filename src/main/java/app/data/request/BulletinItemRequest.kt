/*
 * Wraps one bulletin in a plain holder so it can travel as a single request argument.
 */
package app.data.request

import app.bulletin2.Bulletin

class BulletinItemRequest(
    val bulletinItem: Bulletin,
)
