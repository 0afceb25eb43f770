/*
 * Adapts a generic item-selection screen to rooms: the selection callback casts each chosen item
 * back to Room, and a RoomPickerView shows the list, whose info taps open a RoomDetailScreen.
 */
package app.rooms2

import app.picker.ItemSelectionScreen
import app.rooms.Room

class RoomPickerScreen(
    private val title: String,
    items: List<Room>,
    selectedItems: List<Room>,
    private val onSelected: (List<Room>) -> Unit
) : ItemSelectionScreen(items, false, selectedItems, { onSelected(it.map { item -> item as Room }) }) {

    init {
        canBeEmpty = false
    }

    override val listView by lazy {
        RoomPickerView(context, this)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        listView.title = title
        listView.infoClicked = this::forwardInfoClick
    }

    private fun forwardInfoClick(room: Room) {
        // Nothing is pushed when no parent container is attached.
        parentContainer?.push(RoomDetailScreen(room))
    }

}
