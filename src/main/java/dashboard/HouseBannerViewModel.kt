/*
 * Holds the banner's Compose-observable state; writing these properties recomposes their readers,
 * and the host assigns onClick.
 */
package dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ixvario.model.ImageAsset

class HouseBannerViewModel {
    var selectedHouse: ImageAsset? by mutableStateOf(null)
    var visible: Boolean by mutableStateOf(false)
    var loading: Boolean by mutableStateOf(false)
    var onClick: (ImageAsset) -> Unit = {}
}
