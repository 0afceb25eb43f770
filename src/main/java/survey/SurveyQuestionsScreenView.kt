/*
 * Runs a survey one question at a time inside a Compose host view, with a counter in the title, a
 * slide animation between questions and a footer that goes back, goes forward or submits. All
 * navigation is driven by the observable questionIndex. firstQuestion, lastQuestion and the
 * current form field are derived from it, so changing the index recomposes the title, the question
 * and the footer together. Closing and submitting are handed to the closeSurvey and submitSurvey
 * callbacks, which the owner assigns after construction. The owner also drives the confirmation
 * alert, the submitted dialog and the loading overlay through the public state and the show
 * methods.
 */
package survey

import ui.theme.provideTheme
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.ui.compose.LoaderOverlay
import app.ui.compose.ZMAlert
import app.ui.compose.ZMButton
import app.ui.compose.NavigationCloseButton
import app.ui.compose.topAppBarAndStatusBar
import app.survey.dialogs.SurveyCloseDialog
import app.survey.dialogs.SurveySubmittedDialog
import app.forms2.FormItem
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.StringIds
import theme.AppStyle
import ui.theme.AppTheme
import app.core.AlertDialog
import app.core.AppDimens
import util.getStringResource

class SurveyQuestionsScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    val survey: FormItem
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Computed once when the screen is built. With an empty form it is 0, so lastQuestion compares
     * 0 with -1 and is never true, and no question is shown.
     */
    val numberOfQuestions = survey.form.formFields.size

    var questionIndex by mutableStateOf(0)

    val firstQuestion by derivedStateOf { questionIndex == 0 }
    /**
     * Re-evaluated only when questionIndex changes. For example, with 3 fields, index 2 makes this
     * true and the footer button becomes Submit.
     */
    val lastQuestion by derivedStateOf { questionIndex == numberOfQuestions - 1 }
    var surveyCloseDialogVisible   by mutableStateOf(false)
    private var surveySubmittedDialogVisible by mutableStateOf(false)

    /**
     * These default to no-ops, so tapping close or submit does nothing until the owner assigns
     * them.
     */
    var closeSurvey: () -> Unit = { }
    var submitSurvey: () -> Unit = { }

    /**
     * This is replaced on each showAlertDialog call, and the alert is drawn only while it reports
     * isShowing.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    var loadingInOverlay by mutableStateOf(false)

    init  {
        setupView(composeView)

        composeView.setContent {
            val focusManager = LocalFocusManager.current
            AppTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // The counter is 1-based, so index 0 of 4 fields passes the arguments (1, 4).
                    // Required surveys get no close icon.
                    topAppBarAndStatusBar(
                        title = {
                            Text(stringResource(StringIds.surveyQuestionCounter, questionIndex + 1, numberOfQuestions))
                        },
                        navigationIcon = if (survey.required) null else {
                            { NavigationCloseButton(onClick = { surveyCloseDialogVisible = true }) }
                        }
                    )

                    // The remember has no key, but derivedStateOf reads questionIndex, so the
                    // field is looked up again whenever the index moves. getOrNull yields null
                    // instead of throwing when the index is out of range.
                    val currentQuestion by remember {
                        derivedStateOf { survey.form.formFields.getOrNull(questionIndex) }
                    }
                    // Keyed on the question, so moving to another field resets the local answer to
                    // that field's stored answer.
                    var answer by remember(currentQuestion) { mutableStateOf(currentQuestion?.answer) }
                    // The answer serves only as a key here. A new value from SurveyQuestion makes
                    // this re-run isAnswerValid() on the field itself.
                    val canContinue = remember(currentQuestion, answer) { currentQuestion?.isAnswerValid() == true }

                    // A local copy is needed for the null smart cast, because currentQuestion is a
                    // delegated property.
                    val shownQuestion = currentQuestion
                    if (shownQuestion != null) {
                        AnimatedContent(
                            targetState = shownQuestion,
                            modifier = Modifier.weight(1f),
                            transitionSpec = {
                                // Slide towards the start when moving forward, towards the end when moving back
                                val initialIndex = survey.form.formFields.indexOf(initialState)
                                val direction = if (survey.form.formFields.indexOf(targetState) > initialIndex) {
                                    // Going from index 1 to index 2 gives Start. Any target index
                                    // that is not greater, including an equal one, gives End.
                                    AnimatedContentTransitionScope.SlideDirection.Start
                                } else {
                                    AnimatedContentTransitionScope.SlideDirection.End
                                }
                                slideIntoContainer(direction) togetherWith slideOutOfContainer(direction)
                            },
                            label = "question animation ${shownQuestion.fieldId}"
                        ) { question ->
                            SurveyQuestion(Modifier.fillMaxSize(), question, { answer = it })
                        }
                    }

                    // The button stays disabled until the answer is valid and while the loader is
                    // showing. The guards on previous and next keep questionIndex within 0 to
                    // numberOfQuestions - 1.
                    FooterButtons(
                        isFirst = firstQuestion,
                        isLast = lastQuestion,
                        buttonEnabled = canContinue && !loadingInOverlay,
                        goToPreviousQuestion = {
                            if (!firstQuestion) {
                                questionIndex = questionIndex - 1
                            }
                        },
                        goToNextQuestion = {
                            if (!lastQuestion) {
                                questionIndex = questionIndex + 1
                            }
                        },
                        submit = {
                            focusManager.clearFocus()
                            submitSurvey()
                        }
                    )
                }

                SurveyCloseDialog(
                    surveyCloseDialogVisible,
                    dismiss = { surveyCloseDialogVisible = false },
                    closeSurvey = {
                        if (!survey.required) {
                            focusManager.clearFocus()
                            // This is a second guard besides the hidden close icon: a required
                            // survey is never closed from this dialog.
                            closeSurvey()
                        }
                    }
                )

                SurveySubmittedDialog(
                    surveySubmittedDialogVisible,
                    dismiss = { surveySubmittedDialogVisible = false },
                    finishSurvey = { closeSurvey() }
                )

                // A local copy is needed to smart-cast the delegated state property.
                val alert = alertHandler
                if (alert != null) {
                    if (alert.isShowing) {
                        ZMAlert(alert)
                    }
                }

                // This is declared last inside the theme, after the column and the dialogs.
                LoaderOverlay(loadingInOverlay)

            }
        }
    }

    fun showAlertDialog() {
        // A new alert is built on each call. The confirm button receives the submitSurvey lambda
        // held at that moment, so reassigning submitSurvey later does not affect an alert that
        // already exists.
        alertHandler = AlertDialog().apply {
            setText(context.getStringResource(StringIds.surveySubmitMessage))
            setTitle(context.getStringResource(StringIds.surveySubmitTitle))
            setConfirmButton(context.getStringResource(StringIds.alertConfirm), submitSurvey)

            setCancelButton(context.getStringResource(StringIds.alertCancel))
        }
    }

    fun showSubmittedDialog() {
        // The submitted dialog stays visible until its dismiss callback clears this flag.
        surveySubmittedDialogVisible = true
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FooterButtons(
        isFirst: Boolean,
        isLast: Boolean,
        buttonEnabled: Boolean,
        goToPreviousQuestion: () -> Unit,
        goToNextQuestion: () -> Unit,
        submit: () -> Unit
    ) {
        // On the first question there is no Previous link, so the button starts at 46.dp.
        // Otherwise it starts at the standard horizontal padding, and the change is animated.
        val startPadding by animateDpAsState(
            if (!isFirst) AppDimens.horizontalPadding else 46.dp,
            label = ""
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = startPadding, end = AppDimens.horizontalPadding)
                .paddingBottomNavigationBarsWithImeComparedToWindow()
                .padding(bottom = (if (WindowInsets.isImeVisible) 12 else 0).dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Previous link and its 10.dp spacer slide in and out together as isFirst changes.
            AnimatedVisibility(visible = !isFirst) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(StringIds.surveyPrevious),
                    modifier = Modifier
                        .clickable(onClick = goToPreviousQuestion)
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    color = AppTheme.colors.subtitle,
                    style = AppStyle.typography.body
                )
                Spacer(Modifier.width(10.dp))
                }
            }

            // A single button serves both steps. It submits only when isLast is true and otherwise
            // advances, and its label follows the same condition.
            ZMButton(
                onClick = {
                    if (isLast) submit() else goToNextQuestion()
                },
                modifier = Modifier.weight(1f),
                enabled = buttonEnabled,
                content = {
                    Text(
                        stringResource(if (isLast) StringIds.surveySubmit else StringIds.surveyNext)
                    )
                }
            )
        }
    }


}
