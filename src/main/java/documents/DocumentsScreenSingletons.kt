package documents

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.main.StringIds
import app.ui.compose.EmptyText

/**
 * A single process-wide instance, so every list using itemContent receives the same lambda
 * reference.
 */
object DocumentsScreenSingletons {

    // Cached lambda instance for item content to avoid creating new lambda on every recomposition
    val itemContent: @Composable LazyItemScope.() -> Unit = {
        EmptyText(
            Modifier.fillMaxWidth(),
            stringResource(StringIds.documentsEmpty)
        )
    }
}
