/*
 * Draws the content of one link-list row: the sub-item title, a flexible gap, and a decorative
 * chevron tinted the same color as the text. It is built with the RowScope of the enclosing Row
 * because the spacer's weight modifier only exists inside a Row.
 */
package dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.main.R
import app.ixvario.model.Banner
import ui.theme.AppTheme

internal class BannerItemLambda(
    private val item: Banner.BannerSubItem,
    private val textColor: Color,
    private val scope: RowScope,
) {
    @Composable
    fun drawItemContent() {
        Text(
            text = item.title,
            style = AppTheme.typography.body.copy(color = textColor),
        )
        // The gap is at least 15dp and takes all leftover width, which pushes the chevron to the
        // row's end.
        Spacer(modifier = with(scope) { Modifier.defaultMinSize(minWidth = 15.dp).weight(1f) })
        Image(
            painter = painterResource(R.drawable.chevron),
            contentDescription = null,
            colorFilter = ColorFilter.tint(textColor),
        )
    }
}
