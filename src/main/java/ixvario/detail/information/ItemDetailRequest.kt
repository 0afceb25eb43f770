package ixvario.detail.information

import app.config.ItemType
import ixvario.screen.IxvarioItem
import nl.fentevex.base.networking.requests.ItemListRequest

/** Loads one ixvario item: GET {type}/{id}. */
class ItemDetailRequest(
    itemType: ItemType,
    itemId: String,
    onSuccess: (IxvarioItem) -> Unit,
    onError: (String, Int?) -> Unit,
) : ItemListRequest<IxvarioItem>(url = "${itemType.apiPath}/$itemId", parser = IxvarioItem.factory, onSuccess = onSuccess, onError = onError)
