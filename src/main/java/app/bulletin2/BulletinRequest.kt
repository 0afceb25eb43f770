package app.bulletin2

import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * Paged request for the category list of the given bulletin type.
 */
internal class BulletinRequest(
    bulletinType: BulletinType,
    onSuccess: (List<BulletinCategory>, Boolean) -> Unit,
    onFailure: (Exception, Boolean) -> Unit,
) : PagedListRequest2<BulletinCategory>(
    -1,
    url = bulletinType.categoriesUrl,
    jsonRequestParser = { BulletinCategory(it) },
    responseListener = onSuccess,
    errorListener = onFailure
)
