/*
 * Provides a reusable row-scoped composable that draws the shop button's label from its string
 * resource as text.
 */
package app.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R

object ShopScreenViewComposables {
    val shopButtonComposable: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.shop_button_label))
    }
}
