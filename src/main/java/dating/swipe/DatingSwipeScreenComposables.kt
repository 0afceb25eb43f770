/*
 * Provides ready-made composable slot contents for the swipe screen: text labels, decorative icons
 * and an icon-plus-text button row. Each one is a lambda stored once on the object, so every use
 * gets the same instance. Strings and painters are resolved when the lambda is composed, so text
 * follows the current configuration.
 */
package dating.swipe

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

object DatingSwipeScreenComposables {
    /**
     * It has no RowScope receiver, so it fits plain composable slots rather than row content.
     */
    val iconLambda: @Composable () -> Unit = {
        Text(
            stringResource(
                StringIds.swipeHeaderText,
            ),
        )
    }

    /**
     * The RowScope receiver lets this be passed directly as a button's row content, though the
     * body uses nothing from the scope.
     */
    val labelLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(
                StringIds.swipeActionButtonText,
            ),
        )
    }

    val secondLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(
                StringIds.swipePrimaryButtonText,
            ),
        )
    }

    val thirdLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(
                StringIds.swipeSecondaryButtonText,
            ),
        )
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * and the surrounding control must supply the label.
     */
    val badgeLambda: @Composable () -> Unit = {
        Icon(
            painterResource(
                Icons.swipeBadgeIcon,
            ),
            null,
        )
    }

    /**
     * Works like badgeLambda but with the alternate icon, and is likewise decorative with no
     * description.
     */
    val badgeAltLambda: @Composable () -> Unit = {
        Icon(
            painterResource(
                Icons.swipeBadgeAltIcon,
            ),
            null,
        )
    }

    val buttonLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(
                StringIds.swipeButtonText,
            ),
        )
    }

    /**
     * Places the image and the text side by side, 10 dp apart and centred vertically.
     */
    val buttonTextLambda: @Composable (RowScope.() -> Unit) = {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tint is read from the theme colours during composition, so the icon changes
            // colour with the theme.
            Image(
                painter = painterResource(Icons.swipeButtonIcon),
                contentDescription = null,
                colorFilter = ColorFilter.tint(AppTheme.colors.iconTint),
            )

            Text(
                stringResource(
                    StringIds.swipeIconButtonText,
                ),
            )
        }
    }
}
