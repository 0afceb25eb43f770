/*
 * Holds four composable lambdas for the vacancy detail screen, each built once when the object is
 * first used, with a fixed key and tracking turned off. Two draw nothing, one draws the vacancy
 * detail icon and one shows the detail button's text. lambda2 and lambda4 run in a RowScope, so
 * they can fill row slots.
 */
package priviria.vacancy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.main.Icons
import app.main.StringIds

object VacancyDetailComposables {

    val lambda1 = composableLambdaInstance(964314493,false,
        @Composable { ->
        }
    )

    val lambda2 = composableLambdaInstance(-567954649,false,
        @Composable fun RowScope.() {
        }
    )

    /**
     * The content description is null, so accessibility services treat the icon as decorative.
     */
    val lambda3 = composableLambdaInstance(586266679,false,
        @Composable { ->
            Icon(painter = painterResource(Icons.vacancyDetailIcon), contentDescription = null)
        }
    )

    val lambda4 = composableLambdaInstance(-1457741687,false,
        @Composable fun RowScope.() {
            Text(stringResource(StringIds.vacancyDetailButton))
        }
    )
}
