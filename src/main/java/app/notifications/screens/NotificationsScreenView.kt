/*
 * Draws the notification list as a Compose list on top of BaseListScreenView, with one white block
 * per NotificationItem taken from items by index. Each block shows the title, the formatted date
 * and, if present, the message. Only items whose hasDetails is true get the action icon and accept
 * taps. A tap goes to onItemClicked. The last item gets a bottom shadow and no divider. The list
 * content is padded by the navigation bar insets.
 */
package app.notifications.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.VerticalAlignment
import extensions.conditional
import app.compose.extensions.formatLocalizedDateInZone
import extensions.shadowWithGravity
import nl.fentevex.base.screens.base.BaseListScreenView
import app.main.R
import ui.theme.AppTheme
import app.core.AppDimens
import java.time.OffsetDateTime
import app.core.Dimens
import app.compose.extensions.directionalShadow

open class NotificationsScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    BaseListScreenView<NotificationItem>(context, lifecycleOwner) {

    /**
     * Used only for the last row, through conditional, so the bottom shadow appears once, under
     * the end of the list.
     */
    private fun alignBottom(m: Modifier): Modifier {
        return m.directionalShadow(VerticalAlignment.BOTTOM)
    }

    /**
     * Takes the view as an explicit argument because it is called from inside the clickable
     * lambda, where this@NotificationsScreenView is passed in.
     */
    private fun onItemClick(v: NotificationsScreenView, item: NotificationItem) {
        v.onItemClicked.invoke(item)
    }

    @Composable
    override fun lazyListContentPadding(): PaddingValues {
        // Navigation bar insets become the content padding, so the last row can scroll clear of
        // the system navigation bar.
        return WindowInsets.navigationBars.asPaddingValues()
    }

    /**
     * Open so that a subclass can change how dates appear. By default it uses
     * formatLocalizedDateInZone.
     */
    open fun formatDate(offsetDateTime: OffsetDateTime): String {
        return offsetDateTime.formatLocalizedDateInZone()
    }

    @Composable
    override fun renderItem(index: Int) {
        val notification = items[index]
        val hasActions = notification.hasDetails
        // NotificationItem does not override equals, so == compares references. With three items,
        // only the object at index 2 counts as last.
        val isLast = notification == items.last()
        // When hasActions is false the clickable is disabled, so rows without details ignore taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .conditional(isLast) { alignBottom(this) }
                .background(Color.White)
                .clickable(enabled = hasActions) { onItemClick(this@NotificationsScreenView, notification) }
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all the width left over, which keeps the
                    // action icon at the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        // The title is limited to two lines and ends with an ellipsis if it is
                        // longer.
                        Text(
                            text = notification.title,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = AppTheme.typography.title
                        )
                        Spacer(modifier = Modifier.height(5.dp))
                        Text(
                            text = formatDate(notification.dateTime),
                            color = AppTheme.colors.text,
                            overflow = TextOverflow.Ellipsis,
                            style = AppTheme.typography.label
                        )
                    }
                    // The icon appears under the same condition that enables clicking, so only
                    // tappable rows show it.
                    if (hasActions) {
                        Spacer(modifier = Modifier.width(10.dp))
                        Image(
                            painter = painterResource(R.drawable.ic_item_action),
                            contentDescription = null,
                            colorFilter = ColorFilter.tint(AppTheme.colors.icon)
                        )
                    }
                }
                // A blank message skips both the text and its 10dp spacer, so there is no empty
                // gap.
                if (notification.message.isNotBlank()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = notification.message,
                        modifier = Modifier.fillMaxWidth(),
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                }
            }
            // Separator between items, left out after the last one
            if (notification != items.last()) {
                // startIndent shifts the divider's start away from the left edge.
                Divider(
                    modifier = Modifier.fillMaxWidth(),
                    color = AppTheme.colors.divider,
                    startIndent = Dimens.dividerStartIndent
                )
            }
        }
    }

}
