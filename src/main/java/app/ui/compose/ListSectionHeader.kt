/*
 * Draws a list section header as a row with a thin rounded accent bar, a title and an optional
 * trailing content slot. The String overload puts the title in a weighted Text, so any trailing
 * content is pushed to the row's end.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import ui.theme.AppTheme

@Composable
fun ListSectionHeader(
	modifier: Modifier = Modifier,
	title: @Composable RowScope.() -> Unit,
	content: (@Composable () -> Unit)? = null,
	padding: Dp = AppDimens.listSpacing
) {
	// IntrinsicSize.Min makes the row only as tall as its children's minimum height, so the accent
	// bar's fillMaxHeight matches the title instead of stretching further.
	Row(
		modifier = modifier
			.fillMaxWidth()
			.height(IntrinsicSize.Min)
			.padding(horizontal = AppDimens.gap)
			.padding(top = padding, bottom = AppDimens.bottomGap),
		verticalAlignment = Alignment.CenterVertically
	) {
		// Rounded accent bar spanning the header's height
		Box(
			Modifier
				.background(AppTheme.colors.accent, RoundedCornerShape(50))
				.width(3.dp)
				.fillMaxHeight()
		)
		Spacer(Modifier.width(7.dp))
		title()
		// With null content, neither the gap spacer nor any trailing slot is emitted.
		content?.let {
			Spacer(Modifier.width(AppDimens.gap))
			it()
		}
	}
}

@Composable
fun ListSectionHeader(
	modifier: Modifier = Modifier,
	title: String,
	content: (@Composable () -> Unit)? = null,
	padding: Dp = AppDimens.listSpacing
) {
	// weight(1f) is available because the title lambda runs in RowScope, and it gives the text all
	// width left after the bar and spacer.
	return ListSectionHeader(
		modifier = modifier,
		title = {
			Text(
				text = title,
				modifier = Modifier.weight(1f),
				style = AppTheme.typography.sectionTitle
			)
		},
		content = content,
		padding = padding
	)
}
