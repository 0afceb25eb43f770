/*
 * Loads a bulletin type's categories as a paged list from its categoriesUrl, turning each raw item
 * into a BulletinCategory.
 */
package app.bulletin2

import nl.fentevex.base.networking.requests.PagedListRequest2

internal class BulletinRequest(
    bulletinType: BulletinType,
    onSuccess: (Int, List<BulletinCategory>) -> Unit,
    onError: (String, Int?) -> Unit,
) : PagedListRequest2<BulletinCategory>(
    -1,
    path = bulletinType.categoriesUrl,
    parser = { BulletinCategory(it) },
    onSuccess = onSuccess,
    onError = onError
)
