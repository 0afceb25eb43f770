/*
 * Keeps three composable lambdas in one object, so every read of a field returns the same lambda
 * instance rather than building a new one per composition.
 */
package app.belrarex

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.core.AppDimens
import app.main.Icons
import app.main.StringIds
import app.ui.compose.showLoadMoreView

internal object BelraRexDetailComposables {

    val lambda1: @Composable () -> Unit = {
        Icon(
            painter     = painterResource(Icons.eventDetailIcon),
            contentDescription = stringResource(StringIds.eventIconDescription),
        )
    }

    /**
     * Its AnimatedVisibilityScope receiver means it can only be invoked as content inside an
     * animated visibility block.
     */
    val lambda2: @Composable AnimatedVisibilityScope.() -> Unit = {
        showLoadMoreView()
    }

    /**
     * The LazyItemScope receiver lets it be passed as a lazy list item, so it adds trailing space
     * inside the list itself.
     */
    val lambda3: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(AppDimens.listEndSpacing))
    }
}
