/*
 * Gives an item a string id and a title; house filter options implement it.
 */
package app.ui.compose

interface IdTitleItem {
    val id: String

    val title: String
}
