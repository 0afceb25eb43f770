/*
 * Draws the profile icon, capped at 18 dp square, then a 9 dp gap, then the profile label in
 * medium weight. Both icon and label take the ambient content color, so they follow whatever tint
 * the surrounding container sets.
 */
package app.forms3

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.sizeIn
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

object ProfileIconTextComposable {
    @Composable
    fun RenderContent() {
        // The three children are emitted with no layout of their own, so the caller's layout
        // places them. The vertical Spacer only separates them when that layout is a column.
        Icon(
            painter = painterResource(Icons.profileIcon),
            contentDescription = null,
            modifier = Modifier.sizeIn(maxWidth = 18.dp, maxHeight = 18.dp),
            tint = LocalContentColor.current
        )

        Spacer(Modifier.height(9.dp))

        val text = stringResource(StringIds.profileIconText)
        Text(
            text = text,
            color = LocalContentColor.current,
            fontWeight = FontWeight.Medium,
            style = AppTheme.typography.iconLabel
        )
    }
}
