package app.calendar2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import java.time.OffsetDateTime
import java.time.format.TextStyle
import java.util.Locale
import ui.theme.AppTheme

/**
 * The date column of a calendar row: weekday (or "from" for an event of several days), day of the
 * month and short month name, in the device's locale.
 */
@Composable
fun CalendarDateLabel(isMultipleDays: Boolean, dateTime: OffsetDateTime) {
    Column(modifier = Modifier.width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = if (isMultipleDays) stringResource(R.string.calendar_date_from)
            else dateTime.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
            color = AppTheme.colors.subtitle,
            style = AppTheme.typography.caption,
            maxLines = 1,
        )
        Text(text = dateTime.dayOfMonth.toString(), style = AppTheme.typography.title, maxLines = 1)
        Text(
            text = dateTime.month.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
            color = AppTheme.colors.subtitle,
            style = AppTheme.typography.caption,
            maxLines = 1,
        )
    }
}
