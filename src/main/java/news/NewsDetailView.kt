/*
 * Adds a delete action to the app bar of the text-page view; whether likes and comments show is
 * read once from AppConfig at construction. The button appears only for a user with news-posting
 * permission while the main app part is current, and it calls onDeleteButtonClicked.
 */
package news

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleOwner
import core.AppConfig
import app.core.AppPart
import nl.fentevex.base.screens.textpage.TextPageScreenView
import app.session.CurrentUserLoader
import app.ui.compose.NavigationDeleteButton

class NewsDetailView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : TextPageScreenView(context, lifecycleOwner, AppConfig.showLikeAndComment()) {

    /**
     * Does nothing until the screen assigns its own handler.
     */
    var onDeleteButtonClicked: () -> Unit = {}

    /**
     * Add a delete button.
     */
    @Composable
    override fun renderAppBarActions() {
        val currentUser = CurrentUserLoader.getCurrentUser()
        // A null user or null permissions counts as not permitted.
        if (currentUser?.permissions?.isCanPostNews == true &&
            AppPart.currentPart == AppPart.MAIN
        ) {
            NavigationDeleteButton(
                onClick = {
                    onDeleteButtonClicked()
                })
        }
    }
}
