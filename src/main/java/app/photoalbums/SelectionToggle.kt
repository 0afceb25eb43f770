package app.photoalbums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.main.Icons
import app.ui.compose.ZMIcon
import ui.theme.AppTheme

/**
 * Round selection mark over a photo: filled with a checkmark when selected, an empty white ring
 * when not. A tap calls [onClick]; the caller changes the selection.
 */
@Composable
fun SelectionToggle(modifier: Modifier = Modifier, isSelected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(if (isSelected) AppTheme.colors.primary else Color.Black.copy(alpha = 0.2f))
            .border(2.dp, Color.White, CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        if (isSelected) {
            ZMIcon(modifier = Modifier.padding(5.dp), drawableResId = Icons.checkmark, tintColor = Color.White)
        }
    }
}
