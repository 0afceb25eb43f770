/*
 * Holds a mutable height and width, both zero until assigned.
 */
package app.ui.compose

class Dimensions {
    var height: Int = 0
    var width: Int = 0
}
