/*
 * Draws a full-width tappable row with a title and an optional trailing slot; textListCell
 * forwards to textListCellWithRight with an empty slot, so both share one layout.
 */
package app.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import ui.theme.AppTheme

@Composable
fun textListCell(modifier : Modifier = Modifier, title : String, onClick : () -> Unit = { })
{
    // An empty slot still leaves the 10 dp spacer after the title.
    textListCellWithRight(modifier, title = title, rightItem = {
    }, onClick = onClick)
}

@Composable
fun textListCellWithRight(modifier : Modifier = Modifier,
                          title : String,
                          rightItem : @Composable RowScope.()->Unit,
                          onClick : () -> Unit = { })
{
    // clickable precedes padding, so taps register across the padded area too.
    Row(modifier = modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(
            horizontal = AppDimens.paddingHorizontal,
            vertical = AppDimens.paddingVertical)
        ,horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically)
    {
        // weight(1f) gives the title all width left after the spacer and trailing item, keeping
        // that item on screen when the title is long.
        Text(title, modifier = Modifier.weight(1f), style = AppTheme.typography.body)
        Spacer(modifier = Modifier.width(10.dp))
        rightItem()
    }
}
