/*
 * Sets up the shared login view for BelraRex users: the help button is hidden, and the activation
 * button is shown with its localized label.
 */
package nl.fentevex.base.screens.belrarex.login

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import nl.fentevex.base.screens.login.LoginScreenView
import app.main.StringIds
import util.getStringResource

class BelraRexLoginView(context: Context, lifecycleOwner: LifecycleOwner) : LoginScreenView(context, lifecycleOwner) {
    override val showHelpButton = false
    override val showActivationButton = true
    override val activationButtonText = getStringResource(context, StringIds.activationButtonText)
}
