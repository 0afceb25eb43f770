/*
 * Shows a modal date-picker dialog that hosts a platform DatePicker inside Compose. The form
 * overload reads visibility, the current date and an optional date callback from a FormViewModel.
 * If the view model has no date, it falls back to the current time. It hides the dialog through
 * the view model on either button. The parameterised overload keeps the picked date in remembered
 * state, which the picker's change listener updates. It passes that date to the confirm callback
 * only when the user presses the positive button.
 */
package app.ui.compose

import android.widget.DatePicker
import androidx.appcompat.view.ContextThemeWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.forms.FormViewModel
import java.time.OffsetDateTime
import app.main.R

@Composable
fun DatePickerAlert ( formHandler : FormViewModel ) {

	// On confirm, the view model's date callback runs first and is skipped if null, then the
	// dialog is hidden; cancel only hides it.
	DatePickerAlert(
		visible = formHandler.getIsDateDialogVisible(),
		date = formHandler.getDateTime() ?: OffsetDateTime.now(),
		clearFocus = false,
		positiveButtonClicked = { formHandler.getDateCallback()?.invoke( it )?:Unit ; formHandler.setDateDialogVisible(false) },
		negativeButtonClicked = { formHandler.setDateDialogVisible(false) })
}

@Composable
fun DatePickerAlert(
	visible : Boolean = true,
	date : OffsetDateTime,
	clearFocus : Boolean = true,
	positiveButtonClicked: (OffsetDateTime) -> Unit,
	negativeButtonClicked: () -> Unit,
){

	// Called before the early return, so it runs on every composition, including while the dialog
	// is hidden.
	ClearFocusOnOpen( visible, clearFocus )

	if ( !visible ) return
	// The state survives recomposition and holds the picked date until confirm. Keyed on the
	// caller's day, so only a new day from the caller replaces it.
	val dateTime = remember( date.toLocalDate() ) { mutableStateOf(date) }

	showAlertDialog(
		content = {
			AndroidView(
				modifier = Modifier
					.fillMaxWidth()
					.clip(
						RoundedCornerShape(
							topStart = 5.dp,
							topEnd = 5.dp,
							bottomEnd = 0.dp,
							bottomStart = 0.dp
						)
					)
					.background(color = Color.White),
				factory = { context ->
					DatePicker(ContextThemeWrapper(context, R.style.CalenderViewDatePickerTheme), null, 0, R.style.DatePickerStyle)
						.apply {
							// DatePicker months are zero-based while java.time months start at 1,
							// so 15 March goes in as month 2 and the listener's month 2 becomes 3
							// again. The listener replaces only year, month and day, so the
							// incoming time of day and offset are kept. The factory runs once per
							// view, so init sees the state value at creation.
							init(
								dateTime.value.year,
								dateTime.value.monthValue-1,
								dateTime.value.dayOfMonth
							) { _, year, month, day ->

								dateTime.value = dateTime.value.withYear(year).withMonth(month+1).withDayOfMonth(day)
							}
						}
				},
			)

			Spacer(modifier = Modifier.height(10.dp))
		},
		title = stringResource( R.string.date_picker_title ),
		positiveButtonClicked = { positiveButtonClicked( dateTime.value ) },
		positiveButtonName = stringResource( R.string.date_picker_confirm ),
		negativeButtonClicked = { negativeButtonClicked() },
	)
}
