/*
 * AlertDialog holds the mutable state for one dialog: its title, text, optional message, button
 * labels and actions, colors and a visibility flag that Compose observes. The companion factory
 * builds ready-made confirmation, OK and retry/cancel dialogs, and each button action passes the
 * dialog itself to the caller's callback. Because autoDismiss is always true, confirm() and
 * cancel() hide the dialog before running the stored action, so a callback that sets isVisible
 * back to true shows it again.
 */
package app.core

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.window.DialogProperties
import app.main.StringIds
import app.util.getStringResource

class AlertDialog() {
    var buttonColors: @Composable () -> ButtonColors = { ButtonDefaults.textButtonColors() }
    var cancelAction: () -> Unit = {}
    /**
     * Stays null unless setCancelButton runs, and okDialog never calls it, so a null value means
     * no cancel button was configured.
     */
    var cancelButtonText: String? = null
    var confirmAction: () -> Unit = {}
    var confirmButtonText = ""
    var icon: ImageVector? = null
    /** Shown under [text]; a tap on a part annotated "URL" (a linkified e-mail address) opens it. */
    var message: AnnotatedString? = null
    private var autoDismiss: Boolean = true
    /**
     * Backed by mutableStateOf, so composables reading it recompose when confirm, cancel or a
     * reset dismissAction set it to false; it starts true, so a new dialog is visible at once.
     */
    var isVisible by mutableStateOf(true)
    var text = ""
    var title = ""
    /**
     * Starts as a no-op and only resetDismissAction replaces it, with a lambda that hides the
     * dialog; the private setter keeps other code from assigning it.
     */
    var dismissAction: () -> Unit = {}
        private set

    val dialogProperties: DialogProperties = DialogProperties()

    val isShowing: Boolean get() = isVisible
    /**
     * The JVM name is needed because the isVisible property getter already compiles to
     * isVisible(); setTitle and setText below avoid the same clash with the title and text
     * property setters.
     */
    @JvmName("isVisibleNow") fun isVisible(): Boolean = isVisible
    @JvmName("setTitleText") fun setTitle(text: String) { title = text }
    @JvmName("setTextValue") fun setText(text: String) { this.text = text }

    fun setConfirmButton(
        title: String,
        buttonClicked: () -> Unit = {}
    ) {
        confirmButtonText = title
        confirmAction = buttonClicked
    }

    fun setCancelButton(
        title: String,
        buttonClicked: () -> Unit = {}
    ) {
        cancelButtonText = title
        cancelAction = buttonClicked
    }

    /**
     * Hides the dialog before calling cancelAction, so the action sees isVisible as false and may
     * set it to true again.
     */
    fun cancel() {
        if (autoDismiss) {
            isVisible = false
        }
        cancelAction()
    }

    fun confirm() {
        if (autoDismiss) {
            isVisible = false
        }
        confirmAction()
    }

    fun resetDismissAction() {
        dismissAction = { isVisible = false }
    }

    companion object AlertDialogFactory {
        fun confirmationDialog(
            title: String,
            text: String,
            confirmButtonText: String = getStringResource(AppContextProvider.context, StringIds.ok),
            cancelButtonText: String = getStringResource(AppContextProvider.context, StringIds.cancel),
            confirmButtonColors: @Composable () -> ButtonColors = { ButtonDefaults.textButtonColors() },
            onConfirmClicked: (AlertDialog) -> Unit = {},
            onCancelClicked: (AlertDialog) -> Unit = {}
        ): AlertDialog {
            return AlertDialog().apply {
                this.title = title
                this.text = text
                // Inside apply, this is the new AlertDialog, so onConfirmClicked receives the
                // dialog it belongs to, for example to read its fields or reshow it.
                setConfirmButton(confirmButtonText) { onConfirmClicked(this) }
                setCancelButton(cancelButtonText) { onCancelClicked(this) }
                // One buttonColors value is stored for the dialog, and it comes from the
                // confirm-side colors argument.
                buttonColors = confirmButtonColors
            }
        }

        fun okDialog(
            title: String,
            text: String,
            okButtonText: String = getStringResource(AppContextProvider.context, StringIds.ok),
            okButtonColors: @Composable () -> ButtonColors = { ButtonDefaults.textButtonColors() },
            onOKClicked: (AlertDialog) -> Unit = {},
        ): AlertDialog {

            return AlertDialog().apply {
                this.title = title
                this.text = text
                setConfirmButton(okButtonText) {
                    onOKClicked(this)
                }
                buttonColors = okButtonColors
            }
        }
        /**
         * onRetryClicked is last and has no default, so callers must pass it and can use
         * trailing-lambda syntax.
         */
        fun retryCancelDialog(
            title: String = getStringResource(AppContextProvider.context, StringIds.retryDialogTitle),
            text: String = getStringResource(AppContextProvider.context, StringIds.retryDialogText),
            retryButtonText: String = getStringResource(AppContextProvider.context, StringIds.retry),
            cancelButtonText: String = getStringResource(AppContextProvider.context, StringIds.cancel),
            retryButtonColors: @Composable () -> ButtonColors = { ButtonDefaults.textButtonColors() },
            onCancelClicked: (AlertDialog) -> Unit = {},
            onRetryClicked: (AlertDialog) -> Unit
        ): AlertDialog {
            return AlertDialog().apply {
                this.title = title
                this.text = text
                setConfirmButton(retryButtonText) { onRetryClicked(this) }
                setCancelButton(cancelButtonText) { onCancelClicked(this) }
                buttonColors = retryButtonColors
            }
        }
    }
}

/**
 * Both aliases name the same AlertDialog class, so they share one type and one factory.
 */
typealias AlertHandler = AlertDialog
typealias AlertDialogHandler = AlertDialog
