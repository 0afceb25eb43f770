/*
 * Holds one career category in Compose state, exposing its items and a selection callback that
 * does nothing until the list screen assigns one.
 */
package app.career

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dating.model.ProfileSection
import app.dating.model.PromoBanner

class CareerListViewModel(category: ProfileSection) {
    var category by mutableStateOf(category)

    val items: List<PromoBanner>
        get() = this.category.items

    var onItemSelected: (PromoBanner) -> Unit = {}
}
