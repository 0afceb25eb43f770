/*
 * Draws a profile header card as a rounded, shadowed row: an avatar on the left and a text column
 * on the right. Coil loads the avatar from the given url, or from the theme's placeholder drawable
 * when the url is null, and a small badge can overlap the avatar's corner. The column always shows
 * the name, shows the subtitle only when it is not empty, and can show an action button whose
 * border, colors, icon and label all switch on actionButtonSelected. The function keeps no state
 * of its own, so the caller must pass a new actionButtonSelected after onActionClick for the
 * button to change.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.compose.extensions.*
import app.config.AppConfig
import app.core.AppDimens
import ui.theme.AppTheme
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun UserHeaderCard(
    imageUrl: String?,
    name: String,
    subtitle: String,
    showIcon: Boolean = false,
    onIconClick: (() -> Unit)? = null,
    onImageClick: (() -> Unit)? = null,
    showActionButton: Boolean = false,
    actionButtonSelected: Boolean = false,
    onActionClick: () -> Unit = {},
) {
    // Modifier order matters here. The surface background and the outer padding form a margin
    // around the card. The shadow and the rounded headerBackground are then drawn inside that
    // margin, and the last 14dp padding insets the content from the card's edge.
    Row(
        modifier = Modifier
            .background(AppTheme.colors.surface)
            .padding(horizontal = AppDimens.horizontalPadding, vertical = 25.dp)
            .coloredShadow(borderRadius = 5.dp, offsetY = 2.dp)
            .background(AppTheme.colors.headerBackground, RoundedCornerShape(5.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box takes its size from the 92dp avatar, so the badge aligns to the avatar's
        // corners.
        Box(
            Modifier
                .coloredShadow(borderRadius = 7.dp, offsetY = 2.dp)
                .background(Color.White.copy(alpha = 0.14f), RoundedCornerShape(5.dp))
        ) {
            val context = LocalContext.current
            // Falls back to the placeholder drawable when no image url is set
            val request = ImageRequest.Builder(context)
                .data(imageUrl ?: AppTheme.images.avatarPlaceholderRes)
                .applyDefaults(AppTheme.images.avatarPlaceholderRes)
                .build()
            // The image is clickable only when a handler exists and a real url was given. For
            // example, a null imageUrl with a handler set gives a disabled click, so tapping the
            // placeholder does nothing.
            val enableImageClick = onImageClick != null && imageUrl != null
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier
                    .size(92.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .clickable(enabled = enableImageClick) { onImageClick?.invoke() },
                contentScale = ContentScale.Crop
            )

            // The graphicsLayer translation moves only where the badge is drawn, not its layout
            // size, so the badge can stick out past the Box without growing it. Padding comes
            // before size, so the badge takes 38dp of layout but its white circle is 28dp.
            // RoundedCornerShape(50) is 50 percent of the size, which makes that circle round.
            if (showIcon) {
                Image(
                    painter = painterResource(id = R.drawable.ic_avatar_action),
                    contentDescription = null,
                    modifier = Modifier
                        // Shifts the badge so it overlaps the avatar's bottom-end corner
                        .graphicsLayer(
                            translationY = withDensity { 14.dp.toPx() },
                            translationX = withDensity { 14.dp.toPx() }
                        )
                        .align(Alignment.BottomEnd)
                        .padding(5.dp)
                        .size(28.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                        .clickable { onIconClick?.invoke() },
                    colorFilter = ColorFilter.tint(AppTheme.colors.iconTint)
                )
            }
        }
        // Fixed 15dp gap between the avatar block and the text column.
        Spacer(Modifier.width(15.dp))
        Column(Modifier.fillMaxWidth()) {
            Text(
                name,
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.title
            )

            // An empty subtitle drops both its text and its 5dp spacer, so no gap is left under
            // the name.
            if (subtitle.isNotEmpty()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    subtitle,
                    color = AppTheme.colors.textPrimary.copy(alpha = 0.7f),
                    style = AppTheme.typography.body
                )
            }
            // The button needs both the app-wide config flag and the caller's showActionButton. If
            // either is false, the button and its 10dp spacer are left out.
            if (AppConfig.instance.isActionButtonEnabled && showActionButton) {
                Spacer(Modifier.height(10.dp))
                // Keeps the rest of the theme's button shape but forces all corners to 5dp.
                val shape = AppTheme.shapes.button.copy(all = CornerSize(5.dp))
                ZMButton(
                    onClick = {
                        onActionClick()
                    },
                    Modifier.heightIn(min = 24.dp),
                    shape = shape,
                    border = if (!actionButtonSelected) {
                        // Unselected means an outline in textPrimary on a transparent background.
                        // Selected means no border and a fill in the theme's button color with
                        // onButton content.
                        ButtonDefaults.outlinedBorder.copy(brush = SolidColor(AppTheme.colors.textPrimary))
                    } else {
                        null
                    },
                    colors = when {
                        actionButtonSelected -> {
                            ButtonDefaults.buttonColors(
                                backgroundColor = AppTheme.colors.button,
                                contentColor = AppTheme.colors.onButton
                            )
                        }
                        else -> {
                            ButtonDefaults.outlinedButtonColors(
                                backgroundColor = Color.Transparent,
                                contentColor = AppTheme.colors.textPrimary
                            )
                        }
                    },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The tint reads LocalContentColor where the icon sits, not a fixed color,
                        // so it follows the content color that applies inside the button for each
                        // state.
                        Image(
                            painterResource(if (actionButtonSelected) R.drawable.ic_action_selected else R.drawable.ic_action_unselected),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            colorFilter = ColorFilter.tint(LocalContentColor.current)
                        )
                        Spacer(Modifier.width(4.dp))
                        // The label uses the same flag as the icon, so the text and the icon
                        // always switch together.
                        Text(
                            stringResource(if (actionButtonSelected) R.string.action_selected else R.string.action_unselected),
                            style = AppTheme.typography.body
                        )
                    }
                }
            }
        }
    }
}
