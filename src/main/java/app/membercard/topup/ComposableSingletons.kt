/*
 * Holds three fixed composable lambdas for the top-up screen: a title text, a row pairing the
 * top-up icon with its caption, and the text content of the top-up button. As object properties,
 * each is created once and the same instance is reused by every caller.
 */
package app.membercard.topup

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.main.Icons
import app.main.StringIds

internal object ComposableSingletons {
    val lambda1: @Composable () -> Unit = {
        Text(
            text = stringResource(StringIds.topUpTitle)
        )
    }

    val lambda2: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null content description marks the icon as decorative, so accessibility services
            // read only the caption next to it.
            Image(
                painter = painterResource(Icons.topUpIcon),
                contentDescription = null,
                modifier = Modifier.size(47.dp)
            )
            Spacer(Modifier.size(10.dp))
            Text(
                text = stringResource(StringIds.topUpIconText)
            )
        }
    }

    // Content of the top-up button
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StringIds.topUpButton)
        )
    }
}
