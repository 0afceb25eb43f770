/*
 * Subclasses PickerScreenView without changes, giving SelectableListSheet its own list view type.
 */
package app.forms

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.picker.PickerScreenView

class SelectableListView(context: Context, lifecycleOwner: LifecycleOwner) : PickerScreenView(context, lifecycleOwner)
