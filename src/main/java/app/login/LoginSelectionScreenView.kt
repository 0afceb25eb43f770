/*
 * Hosts a Compose login selection screen inside a view-based host screen, stacking up to three
 * login cards in a scrolling column, each shown only when AppConfig enables that login kind.
 * Callers fill in the image URL properties and click callbacks after construction. The URLs are
 * Compose state, so setting them recomposes the matching card. The callbacks are read only when a
 * button is clicked. The content is set once, in init.
 */
package app.login

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.AppBarLogo
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.topAppBarAndStatusBar
import androidx.compose.foundation.layout.navigationBarsPadding
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme

class LoginSelectionScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Each URL starts empty and is backed by mutableStateOf, so assigning a new value later
     * redraws only the card that reads it.
     */
    var memberImageUrl by mutableStateOf("")
    var alumnusImageUrl by mutableStateOf("")
    var belraRexImageUrl by mutableStateOf("")

    /**
     * Defaults are no-ops, so a click before the owner wires these up does nothing instead of
     * failing.
     */
    var onMemberLoginClicked: () -> Unit = {}
    var onAlumnusLoginClicked: () -> Unit = {}
    var onBelraRexContinueClicked: () -> Unit = {}

    init {
        // Makes the compose view fill its parent in both directions; setupView then receives it
        // with these params already in place.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(MATCH_PARENT, MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            AppTheme {
                val scrollState = rememberScrollState()

                // Called at the top of the theme scope so it applies to the whole screen.
                clearFocusIfKeyboardCloses()

                // The full-screen box paints the theme background behind everything, including the
                // transparent app bar below.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(AppTheme.colors.background),
                ) {
                    // Scrollable content, kept clear of the bottom bar
                    Column(
                        modifier =
                            Modifier
                                    .fillMaxSize()
                                    .verticalScroll(scrollState)
                                    .navigationBarsPadding()
                            .padding(bottom = AppDimens.bottomBarHeight),
                    ) {
                        // A transparent background lets the box's themed background show through,
                        // with onBackground used for contrast.
                        topAppBarAndStatusBar(
                            backgroundColor = Color.Transparent,
                            contentColor = AppTheme.colors.onBackground,
                        )

                        AppBarLogo()

                        Spacer(Modifier.height(50.dp))

                        // spacedBy puts 20dp only between cards that are actually emitted, so
                        // hiding one card leaves no empty gap.
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(20.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The flag is checked on each composition; a disabled member login
                            // emits no card at all.
                            if (AppConfig.isMemberEnabled()) {
                                // onButtonClick wraps the property in a lambda, so the callback
                                // assigned most recently is used, even if it was set after this
                                // card composed.
                                LoginSelectionCard(
                                    title = stringResource(StringIds.memberLoginTitle),
                                    subtitle = stringResource(StringIds.memberLoginSubtitle),
                                    buttonTitle = stringResource(StringIds.loginButton),
                                    imageUrl = memberImageUrl,
                                    imageRes = AppConfig.getMembersTheme().images.placeholderRes,
                                    onButtonClick = { onMemberLoginClicked() },
                                )
                            }
                            // The placeholder comes from resolveAlumnusTheme rather than from the
                            // members theme used by the card above.
                            if (AppConfig.isAlumnusEnabled()) {
                                LoginSelectionCard(
                                    title = stringResource(StringIds.alumnusLoginTitle),
                                    subtitle = stringResource(StringIds.alumnusLoginSubtitle),
                                    buttonTitle = stringResource(StringIds.loginButton),
                                    imageUrl = alumnusImageUrl,
                                    imageRes = AppConfig.resolveAlumnusTheme().images.placeholderRes,
                                    onButtonClick = { onAlumnusLoginClicked() },
                                )
                            }
                            // belraRexTheme and its images may be null; the elvis operator then
                            // passes 0, Android's null resource id, as the placeholder.
                            if (AppConfig.isBelraRexEnabled()) {
                                LoginSelectionCard(
                                    title = stringResource(StringIds.belraRexTitle),
                                    subtitle = stringResource(StringIds.belraRexSubtitle),
                                    buttonTitle = stringResource(StringIds.belraRexContinueButton),
                                    imageUrl = belraRexImageUrl,
                                    imageRes = AppConfig.instance.belraRexTheme?.images?.placeholderRes ?: 0,
                                    onButtonClick = { onBelraRexContinueClicked() },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
