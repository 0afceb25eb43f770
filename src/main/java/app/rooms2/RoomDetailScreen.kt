/*
 * Shows one room read only. A top bar holds the room's title and a back button, above a scrolling
 * column. The column holds a photo header (only when the room has photos), the title, the subtitle
 * when it is not empty, and the rich-text description. The screen owns only the view and wires the
 * back tap to pop the stack. The view sets its whole content once in init from the room it is
 * given.
 */
package app.rooms2

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AppDimens
import app.rooms.Room
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.titleRow
import richtext.spans.RichText
import richtext.spans.rememberRichTextState
import ui.theme.AppTheme
import ui.theme.provideTheme

/** One room of the room picker (its info icon): photos, title, subtitle and description. */
class RoomDetailScreen(private val room: Room) : DeferredActionScreen() {

    /**
     * Lazy, so the view is built on first use through createView.
     */
    private val screenView by lazy { RoomDetailScreenView(context, this, room) }

    init {
        visibility = Visibility.GONE
    }

    override fun createView() = screenView

    override fun installInsetsListener() {
        super.installInsetsListener()
        // Until this runs, a back tap calls the view's empty default.
        screenView.onBackButtonClicked = { parentContainer?.pop() }
    }
}

/**
 * Hosts a single ComposeView, whose layout and content are set once in init.
 */
class RoomDetailScreenView(context: Context, lifecycleOwner: LifecycleOwner, room: Room) : ComposeHostScreen(context, lifecycleOwner) {
    var onBackButtonClicked: () -> Unit = {}

    init {
        // The compose view fills its parent in both width and height.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                // The outer column keeps the bar fixed on the theme background, and only the inner
                // column below it scrolls.
                Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    topAppBarAndStatusBar(
                        title = { Text(room.title) },
                        navigationIcon = { NavigationBackButton { onBackButtonClicked() } },
                    )
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        // Skipped for a room without photos; otherwise the header gets the first
                        // URL as its main image plus the full list.
                        if (room.imageUrls.isNotEmpty()) {
                            imageHeader(imageUrl = room.firstImageUrl, imageUrls = room.imageUrls)
                        }
                        Column(Modifier.padding(AppDimens.defaultPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            titleRow(title = room.title)
                            // An empty subtitle adds no extra gap, because spacedBy only spaces
                            // the children that are drawn.
                            if (room.subtitle.isNotEmpty()) {
                                Text(room.subtitle, color = AppTheme.colors.subtitle, style = AppTheme.typography.subtitle)
                            }
                            // The description is turned into a rich-text state whose annotated
                            // string and inline content go to RichText together.
                            val description = rememberRichTextState(text = room.description)
                            RichText(text = description.annotatedString, inlineContent = description.inlineContent)
                        }
                    }
                }
            }
        }
    }
}
