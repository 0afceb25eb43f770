package app.career

import app.dating.model.ProfileSection
import app.dating.model.PromoBanner

class CareerListViewModel(var category: ProfileSection) {

    /**
     * Read through category on every access, so reassigning category changes items.
     */
    val items: List<PromoBanner>
        get() = this.category.items

    var onItemSelected: (PromoBanner) -> Unit = {}
}
