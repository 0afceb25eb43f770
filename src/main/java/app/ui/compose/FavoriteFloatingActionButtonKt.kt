/*
 * Draws a round floating action button for a favorite toggle that shows either an icon or a
 * progress spinner. The loading flag does two things: it picks the content through a crossfade,
 * and it decides whether taps reach onClick. The favorite flag only chooses between the filled and
 * the outline icon. Colors and text style come from AppTheme, and the content size comes from
 * AppDimens.
 */
package app.ui.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.animation.Crossfade
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.unit.dp
import app.main.Icons
import ui.theme.AppTheme
import app.core.AppDimens

@Composable
fun FavoriteFloatingActionButton(
    modifier: Modifier = Modifier,
    favorite: Boolean,
    loading: Boolean,
    onClick: () -> Unit
) {
    // Taps are dropped while loading is true, so onClick cannot fire again until loading turns
    // false; the button itself stays enabled.
    FloatingActionButton(
        modifier = modifier
            .semantics {
                role = Role.Button
            },
        onClick = { if (!loading) onClick() },
        shape = CircleShape,
        containerColor = AppTheme.colors.primary,
        contentColor = AppTheme.colors.onPrimary,
        interactionSource = remember { MutableInteractionSource() },
        content = {
            ProvideTextStyle(AppTheme.typography.button) {
                // The fixed box size keeps the button the same size when the 30 dp spinner and the
                // icon swap.
                Box(
                    modifier = Modifier.size(
                        AppDimens.fabIconSize()
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Crossfade animates between the two values of loading. Its lambda parameter
                    // is the state being drawn, so during a fade the old and new content are both
                    // composed, one fading out and one fading in.
                    Crossfade(
                        targetState = loading,
                        label = "ZMFavoriteFloatingActionButton loading",
                    ) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (it)
                                // The spinner takes LocalContentColor, which the button sets to
                                // onPrimary, so it matches the icon's color.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(30.dp),
                                    color = LocalContentColor.current,
                                    strokeWidth = 3.dp
                                )
                            else
                                Icon(
                                    painter = painterResource(
                                        if (favorite)
                                            Icons.favoriteFilled
                                        else
                                            Icons.favoriteOutline
                                    ),
                                    contentDescription = null,
                                )
                        }
                    }
                }
            }
        },
    )
}
