/*
 * Holds two composable lambdas as stored values: one shows the order-summary title text, and the
 * other shows the OK label inside a RowScope, such as a button row.
 */
package app.shop.summary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.R

object ShopOrderSummarySingletons {
    val textLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.shop_order_summary))
    }
    val buttonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
}
