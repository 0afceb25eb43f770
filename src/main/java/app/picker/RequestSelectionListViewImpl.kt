/*
 * Binds the picker view to a RequestSelectionScreen and its context.
 */
package app.picker

import android.content.Context

class RequestSelectionListViewImpl(
    screen: RequestSelectionScreen,
    context: Context
) : PickerScreenView(context, screen)
