/*
 * Adds a check-in footer to the house-detail screen base by overriding renderFooter. The footer
 * reads two Compose state flags set by the owner and calls back when the button is tapped. Once
 * checkedIn is true, only a centred confirmation note shows. Otherwise the button shows, with a
 * caption above it while the button is disabled.
 */
package ixvario.guesthouse.checkin

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.R
import app.compose.extensions.footerButton
import app.main.StringIds
import app.normezo.detail.HouseDetailTopBar
import app.ui.compose.ZMButton
import ui.theme.AppTheme

/**
 * The guest house of one night, with the check-in button under it: enabled only inside the
 * check-in window, replaced by a note once the user has checked in.
 */
class GuestHouseDetailView(context: Context, lifecycleOwner: LifecycleOwner) : HouseDetailTopBar(context, lifecycleOwner) {
    /**
     * Defaults to doing nothing until the owner assigns it.
     */
    var checkInButtonClicked: () -> Unit = {}
    /**
     * Starts false, so the button is disabled and the caption shows until the owner enables it.
     */
    var checkInButtonEnabled by mutableStateOf(false)
    /**
     * While this is true, checkInButtonEnabled is ignored and neither the button nor the caption
     * is drawn.
     */
    var checkedIn by mutableStateOf(false)

    @Composable
    override fun renderFooter() {
        Column(Modifier.fillMaxWidth()) {
            if (checkedIn) {
                Text(
                    stringResource(R.string.guest_house_checked_in),
                    Modifier.fillMaxWidth().padding(16.dp),
                    color = AppTheme.colors.approve,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.bodyBold,
                )
            } else {
                // For example, checkedIn false with the button disabled shows the caption plus a
                // disabled button, and once the button is enabled only the button remains.
                if (!checkInButtonEnabled) {
                    Text(
                        stringResource(R.string.guest_house_check_in_window),
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        color = AppTheme.colors.subtitle,
                        textAlign = TextAlign.Center,
                        style = AppTheme.typography.caption,
                    )
                }
                ZMButton(onClick = { checkInButtonClicked() }, modifier = Modifier.footerButton(), enabled = checkInButtonEnabled) {
                    Text(stringResource(StringIds.checkIn))
                }
            }
        }
    }
}
