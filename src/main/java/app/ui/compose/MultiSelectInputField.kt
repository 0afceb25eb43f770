/*
 * Renders a read-only field that acts as a button, with an optional label above a row showing the
 * value or a placeholder, plus a down arrow when enabled. It holds no selection state: callers
 * supply the display text and open their own chooser from onClick.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.AppDimens
import app.main.R
import ui.theme.AppTheme

@Composable
fun MultiSelectInputField(
	modifier : Modifier = Modifier,
	labelModifier : Modifier = Modifier,
	onClick : () -> Unit,
	label : String? = null,
	labelSize : TextUnit = 14.sp,
	enabled : Boolean = true,
	value : String = "",
	maxLines : Int = Int.MAX_VALUE,
	placeholder : String = "",
	labelActive : Boolean = false
) {
	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {

		// A null label omits the label entirely, while an empty string still renders it;
		// labelActive is passed on as the star flag.
		if ( null != label ) {

			formLabel(
				modifier = labelModifier.padding(bottom = 5.dp),
				text = label,
				styleSize = labelSize,
				star = labelActive)
		}

		// inputBackground gets zero padding, and the inner padding is applied after clickable, so
		// the whole padded box responds to taps. When enabled is false, clickable is off and
		// onClick never fires. The text takes the remaining width through weight, so the arrow
		// stays at the end. The text is also shown at half opacity when disabled, and the default
		// maxLines lets it wrap freely before any ellipsis.
		Row( modifier = Modifier.fillMaxWidth().inputBackground(enabled, padding = PaddingValues(0.dp))
			.clickable(enabled = enabled) { onClick() }
			.padding( AppDimens.inputPadding ),
			verticalAlignment = Alignment.CenterVertically
		) {

			// The placeholder is shown dimmed and in italics while no value is set
			Text( if ( value.isEmpty() ) placeholder else value,
				modifier = Modifier
					.weight(1f)
					.alpha( if ( value.isEmpty() || !enabled ) 0.5f else 1f ),
				fontStyle = if ( value.isEmpty() ) FontStyle.Italic else FontStyle.Normal,
				overflow = TextOverflow.Ellipsis,
				maxLines = maxLines
			)

			// The spacer and arrow appear only when enabled, so a disabled field shows dimmed text
			// alone.
			if ( enabled ) {

				Spacer(modifier = Modifier.width(10.dp))
				// A null content description marks the arrow as decorative for accessibility
				// services; its tint comes from the theme's icon colour.
				Image(
					painter = painterResource(R.drawable.ic_arrow_down),
					contentDescription = null,
					colorFilter = ColorFilter.tint(AppTheme.colors.icon)
				)
			}
		}
	}
}
