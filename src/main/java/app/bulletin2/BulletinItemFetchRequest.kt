/*
 * Fetches one bulletin by id from the type's URL path and parses it; on error, both error details
 * are dropped.
 */
package app.bulletin2

import nl.fentevex.base.networking.requests.ItemListRequest

class BulletinItemFetchRequest(
    bulletinType: BulletinType,
    itemId: String,
    onSuccess: (Bulletin) -> Unit,
    onFailure: () -> Unit
) : ItemListRequest<Bulletin>(
    url = "${bulletinType.urlPath}/${itemId}",
    parser = Bulletin::parse,
    onSuccess = { onSuccess(it) },
    onError = { _, _ -> onFailure() }
)
