/*
 * Deletes the given bulletin by sending DELETE with an empty JSON body to its id path; on failure,
 * both details are dropped.
 */
package app.bulletin2

import nl.fentevex.base.networking.requests.JsonRequest3
import util.jsonObjectOf

class BulletinItemRequest(
    bulletinType: BulletinType,
    bulletinItem: Bulletin,
    onSuccess: () -> Unit,
    onFailure: () -> Unit
) : JsonRequest3(
    path = "${bulletinType.urlPath}/${bulletinItem.id}",
    method = { delete(it) },
    body = jsonObjectOf(),
    onSuccess = { onSuccess() },
    failure = { _, _ -> onFailure() }
)
