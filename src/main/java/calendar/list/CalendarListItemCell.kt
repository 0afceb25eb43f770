/*
 * Renders one row of a calendar list, with a date label on the left, a title and subtitle column
 * that takes the remaining width, and a tinted trailing icon. Below the subtitle, the column adds
 * an enrollment row only when the item has enrollment info and there is either a status to show or
 * a positive enrolled count. Inside that row, a status tag picks its background and content colors
 * from the item's critical flag.
 */
package calendar.list

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.calendar2.CalendarDateLabel
import app.calendar2.CalendarItem
import app.calendar2.CalendarEnrolledUserImages
import app.compose.extensions.withContentColor
import app.main.Icons
import app.ui.compose.ZMIcon
import app.ui.compose.verticalSpacer
import ui.theme.AppTheme

@Composable
internal fun CalendarListItemCell(
    modifier: Modifier,
    calendarItem: CalendarItem,
    showEnrollmentStatus: Boolean = true,
) {
    Row(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Date label.
        CalendarDateLabel(
            isMultipleDays = calendarItem.isMultipleDays,
            dateTime = calendarItem.dateTime
        )

        // Equal spacers sit on both sides of the weighted column, so the date label and the
        // trailing icon keep their natural widths while the column absorbs the rest.
        Spacer(modifier = Modifier.width(10.dp))

        // Title and subtitle.
        CalendarListItemCellTitleAndSubtitle(
            modifier = Modifier.weight(1f),
            calendarItem = calendarItem,
            showEnrollmentStatus = showEnrollmentStatus
        )

        // The trailing image has a null contentDescription, so it is treated as decoration.
        Spacer(modifier = Modifier.width(10.dp))

        // Trailing icon.
        Image(
            painter = painterResource(Icons.listItemTrailing),
            contentDescription = null,
            colorFilter = ColorFilter.tint(AppTheme.colors.iconTint)
        )
    }
}

@Composable
internal fun CalendarListItemCellTitleAndSubtitle(
    modifier: Modifier = Modifier,
    calendarItem: CalendarItem,
    showEnrollmentStatus: Boolean = true,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Title.
        Text(
            text = calendarItem.title,
            maxLines = 2,
            style = AppTheme.typography.titleSmall,
        )

        verticalSpacer(5.dp)

        // Subtitle.
        Text(
            text = calendarItem.subtitle,
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.bodySmall,
        )

        val enrollmentInfo = calendarItem.enrollmentInfo
        // Because && binds tighter than ||, this reads as (showEnrollmentStatus and a non-empty
        // status) or enrolledCount > 0. For example, with showEnrollmentStatus false and
        // enrolledCount 0 the row is skipped, while an enrolledCount of 3 shows a row holding only
        // the user images.
        if (enrollmentInfo != null &&
            (showEnrollmentStatus && enrollmentInfo.enrollmentStatus.isNotEmpty() || enrollmentInfo.enrolledCount > 0))
        {
            verticalSpacer(8.dp)

            // The user images are drawn whenever this row appears, even when enrolledCount is 0
            // and only the status made the row show.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,

            ) {
                // Enrollment status text.
                if (showEnrollmentStatus && enrollmentInfo.enrollmentStatus.isNotEmpty()) {
                    // This repeats the status half of the outer guard, so a row that appears only
                    // because of the enrolled count has no tag.
                    EnrollmentStatusTag(enrollmentInfo)
                }

                // Enrolled user images.
                CalendarEnrolledUserImages(
                    count = enrollmentInfo.enrolledCount,
                    enrolledUsersImageUrls = enrollmentInfo.enrolledUsersImageUrls,
                    size = 16.dp,
                )
            }
        }
    }
}

@Composable
private fun EnrollmentStatusTag(
    enrollmentInfo: CalendarItem.EnrollmentInfo,
    modifier: Modifier = Modifier
) {
    // A critical status gets the error color, and any other status gets primary at 15% alpha as a
    // light tint.
    val backgroundColor = if (enrollmentInfo.enrollmentStatusCritical)
        AppTheme.colors.error
    else AppTheme.colors.primary.copy(alpha = 0.15f)

    Row(
        modifier = modifier
            .background(color = backgroundColor, shape = AppTheme.shapes.small)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content color is chosen to pair with the background picked above.
        val contentColor = if (enrollmentInfo.enrollmentStatusCritical)
            AppTheme.colors.onDestructive
        else AppTheme.colors.primary

        // The icon and the status text are both placed inside this content color scope.
        withContentColor(color = contentColor) {
            // Icon.
            if (enrollmentInfo.isEnrolled) {
                // The 10dp enrolled icon appears only when the user is enrolled, ahead of the
                // status text.
                ZMIcon(
                    Modifier.size(10.dp),
                    drawableResId = Icons.enrolled,
                )
            }

            // Enrollment status.
            Text(
                text = enrollmentInfo.enrollmentStatus,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.label,
            )
        }
    }
}
