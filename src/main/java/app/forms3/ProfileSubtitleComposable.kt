/*
 * Draws the profile subtitle icon, a 10 dp gap, and the subtitle label in medium weight. Both take
 * the ambient content color, and like the icon-text variant, the caller's layout arranges the
 * three children.
 */
package app.forms3

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

object ProfileSubtitleComposable {
    @Composable
    fun RenderContent() {
        // Unlike the icon-text variant, this icon has no size modifier, so Icon sizes it from the
        // painter's own dimensions.
        Icon(
            painter = painterResource(Icons.profileSubtitleIcon),
            contentDescription = null,
            tint = LocalContentColor.current
        )

        Spacer(Modifier.height(10.dp))

        val text = stringResource(StringIds.profileSubtitle)
        Text(
            text = text,
            color = LocalContentColor.current,
            fontWeight = FontWeight.Medium,
            style = AppTheme.typography.iconLabel
        )
    }
}
