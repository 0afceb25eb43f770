/*
 * Base screen view that fills itself with the app theme's background colour and keeps and adds a
 * single content view through setupView.
 */
package nl.fentevex.base.screens.base

import android.content.Context
import android.view.View
import androidx.compose.ui.graphics.toArgb
import core.AppConfig
import app.screens.ScreenView

abstract class BaseScreenContainer(context: Context) : ScreenView(context) {

    init {
        setBackgroundColor(AppConfig.appTheme.colors.background.toArgb())
    }

    lateinit var baseScreenView: View

    open protected fun setupView(view: View) {
        baseScreenView = view
        addView(view)
    }
}
