/*
 * Renders a member card top-up screen inside a ComposeHostScreen. Callers write the observable
 * fields (info, isRefreshing, isLoadingOverlay, alertHandler, selectedProduct) and assign the
 * three callbacks, and the composition redraws from that state. The init block lays out a column
 * of top bar, weighted scrollable content and footer, then emits a loader overlay and an optional
 * alert after it. Picking a radio option writes selectedProduct, which feeds inputValid and
 * enables the footer button. The button only calls onTopUpButtonClicked, so whoever handles that
 * callback reads selectedProduct itself.
 */
package app.membercard.topup

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.footerButton
import app.core.AlertDialog
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.labeledField
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.BaseTheme

class MemberCardTopUpScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    ComposeHostScreen(context, lifecycleOwner) {

    /**
     * The pull gesture only invokes onRefreshPulled and does not set this flag, so the callback's
     * owner must set it true while loading and false afterwards, or the indicator will not show or
     * will not stop.
     */
    var isRefreshing by mutableStateOf(false)
    var isLoadingOverlay by mutableStateOf(false)
    /**
     * The alert is composed only while this is non-null and its isVisible() returns true.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)

    /**
     * While null, the content and the footer button are hidden and products is an empty list.
     */
    var info: TopUpInfo? by mutableStateOf(null)
    private val products by derivedStateOf { info?.products ?: emptyList() }
    /**
     * The lambda runs only when the value is read, so it can refer to selectedProduct even though
     * that field is declared below.
     */
    private val inputValid by derivedStateOf { selectedProduct != null }
    var selectedProduct by mutableStateOf<TopUpProduct?>(null)


    /**
     * Each callback defaults to a no-op, so events are dropped until the host assigns a handler.
     */
    var onBackButtonClicked: () -> Unit = { }
    var onRefreshPulled: () -> Unit = { }
    var onTopUpButtonClicked: () -> Unit = { }

    init {
        // MATCH_PARENT in both directions makes the compose view fill its parent, so fillMaxSize
        // below has the full screen to work with.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)
        composeView.setContent {
            BaseTheme {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    topBar()
                    contentView()
                    footer()
                }

                animatedLoaderOverlay(isLoadingOverlay)

                alertHandler?.takeIf { it.isVisible() }?.let {
                    alertFromHandler(it)
                }
            }
        }
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun ColumnScope.contentView() {
        // Recomposition passes the current isRefreshing into this state each time, which keeps the
        // spinner in step with the field.
        val pullRefreshState = rememberPullRefreshState(
            refreshing = isRefreshing,
            onRefresh = { onRefreshPulled() }
        )
        // weight(1f) makes this Box take all the height left over by the top bar and footer, which
        // keeps the footer at the bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pullRefresh(pullRefreshState),
            contentAlignment = Alignment.Center
        ) {
            // The qualifier picks the ColumnScope overload of AnimatedVisibility from the outer
            // Column, since the Box lambda's own receiver is a BoxScope.
            this@contentView.AnimatedVisibility(
                visible = info != null,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut()
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(
                            horizontal = AppDimens.horizontalPadding,
                            vertical = AppDimens.verticalPadding
                        ),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    introductionText()
                    topUpAmountSelection()
                    paymentMethodSelection()
                }
            }

            // It is emitted after the content so it draws above it, and with no modifier it takes
            // the Box's Center alignment.
            PullRefreshIndicator(isRefreshing, pullRefreshState)
        }
    }


    @Composable
    private fun footer() {

        AnimatedVisibility(
            visible = info != null,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut()
        ) {
            // The button stays disabled until a product is selected.
            ZMButton(
                onClick = { onTopUpButtonClicked() },
                modifier = Modifier.footerButton(),
                enabled = inputValid,
                content = ComposableSingletons.lambda3)
        }
    }

    //region top bar
    @Composable
    private fun topBar() {
        topAppBarAndStatusBar(
            title = ComposableSingletons.lambda1,
            navigationIcon = {
                backButton(onClick = { onBackButtonClicked() })
            }
        )
    }
    //endregion

    //region Introduction text
    @Composable
    private fun introductionText() {
        // If text is null or empty, nothing is emitted, so no blank gap is added to the
        // spacedBy(20.dp) layout.
        info?.text?.takeIf { it.isNotEmpty() }?.let {
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth(),
                style = AppTheme.typography.body
            )
        }
    }
    //endregion

    //region top up amount
    @Composable
    private fun topUpAmountSelection() {
        labeledField(
            labelText = stringResource(StringIds.topUpAmount),
        ) {
            // Each tap writes selectedProduct, which updates inputValid and the footer button. A
            // null option gets an empty label.
            MemberCardTopUpRadioButtons(
                modifier = Modifier.padding(top = 5.dp),
                options = products,
                getOptionLabel = { it?.title ?: "" },
                selected = selectedProduct,
                setSelection = { selectedProduct = it }
            )
        }
    }

    @Composable
    private fun paymentMethodSelection() {
        labeledField(
            labelText = stringResource(StringIds.paymentMethod),
            field = ComposableSingletons.lambda2)
    }
    //endregion
}
