/*
 * Shows a full-width, input-styled row with the date from time in the locale's long format beside
 * a date picker icon; it holds no date state itself and only reports taps through onClick, dimming
 * text and icon when disabled.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.main.R
import ui.theme.AppTheme
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun datePickerButton(modifier : Modifier = Modifier, time : OffsetDateTime?, enabled : Boolean = true, onClick : () -> Unit)
{
    val focusManager = LocalFocusManager.current

    // clearFocus runs before onClick so any focused field gives up focus first; with enabled
    // false, clickable ignores taps.
    Row(modifier = modifier
        .fillMaxWidth()

        .inputBackground(enabled, PaddingValues(0.dp))
        .clickable(enabled = enabled, onClick = {
            focusManager.clearFocus()
            onClick()
        })
        .padding(AppDimens.paddingMedium)
        ,horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically)
    {
        // Keyed on time, so formatting reruns only when time changes; a null time gives an empty
        // label, leaving just the icon visible.
        val text = remember(time) {
            time?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)) ?: ""
        }

        Text(text, modifier = Modifier
            .weight(1f)
            .alpha(if(enabled) 1.0f else 0.5f))

        Spacer(modifier = Modifier.width(10.dp))

        // Disabled tint uses the secondary text color at 0.7 alpha, paired with the text's 0.5
        // alpha.
        Image(
            painter = painterResource(R.drawable.date_picker_icon),
            contentDescription = null,
            colorFilter = ColorFilter.tint(if(enabled)AppTheme.colors.text else AppTheme.colors.textSecondary.copy(alpha = 0.7f))
        )
    }
}
