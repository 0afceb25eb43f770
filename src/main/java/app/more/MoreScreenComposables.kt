/*
 * Supplies the more button's row content. It shows a title chosen by the current app part, and in
 * LUSTRUM also by user role, then a spacer and the more icon.
 */
package app.more

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.core.AppPart
import app.core.UserRole
import app.main.Icons
import app.main.StringIds

object MoreScreenComposables {

    val menuIconComposable: @Composable RowScope.() -> Unit = {
        val titleId = when (AppPart.currentPart) {
            AppPart.MAIN -> StringIds.moreButtonTitle
            // In LUSTRUM only Alumnus gets its own title; any other role result uses the member
            // title.
            AppPart.LUSTRUM -> when (UserRole.getCurrentRole()) {
                UserRole.Alumnus -> StringIds.moreButtonTitleAlumnus
                else -> StringIds.moreButtonTitleMember
            }
            AppPart.BELRAREX -> StringIds.moreButtonTitle
        }
        Text(stringResource(titleId))
        Spacer(Modifier.padding(10.dp))
        Image(painterResource(Icons.moreButtonIcon), contentDescription = null)
    }
}
