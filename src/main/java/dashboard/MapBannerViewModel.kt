package dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ixvario.model.ThumbnailImage

class MapBannerViewModel {
    /**
     * Compose state, so the map banner recomposes when the thumbnail changes.
     */
    var selectedThumbnail: ThumbnailImage? by mutableStateOf(null)
    var visible: Boolean by mutableStateOf(false)
    var loading: Boolean by mutableStateOf(false)
    /**
     * No-op until a handler is assigned.
     */
    var onClick: (ThumbnailImage) -> Unit = {}
}
