/*
 * Holds the approve and reject button labels as composable lambdas in an object, so the view
 * passes the same instances on every recomposition.
 */
package app.normezo.registration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object RegistrationSingletons {
  val approveLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(StringIds.registration_request_approve))
  }

  val rejectLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(StringIds.registration_request_reject))
  }
}
