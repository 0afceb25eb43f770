/*
 * Holds three composable lambdas as properties of a single object, so the login screen reuses the
 * same instances instead of building new lambdas. One shows the login title string, one shows the
 * navigation icon in the theme's icon colour, and one supplies Text content for a button row in
 * RowScope. In the icon, padding is applied before size, so the 32dp glyph sits inside 32dp
 * padding on every side and takes 96dp in total.
 */
package nl.fentevex.base.screens.login

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.material.Icon
import androidx.compose.material.Text
import app.main.Icons
import app.main.StringIds
import androidx.compose.foundation.layout.RowScope
import ui.theme.AppTheme

/**
 * Reusable UI component singletons for Login screen
 */
object LoginScreenSingletons {
    
    /**
     * Despite its name, this lambda renders the login title text and draws no icon.
     */
    val iconComposable: @Composable () -> Unit = {
        Text(
            text = stringResource(StringIds.loginTitle)
        )
    }
    
    /**
     * Icon with 32dp padding and size, tinted with the theme's icon color
     */
    val paddedIconComposable: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Icons.navigationIcon),
            contentDescription = null,
            modifier = Modifier
                .padding(32.dp)
                .size(32.dp),
            tint = AppTheme.colors.icon
        )
    }
    
    /**
     * Content of the login ZMButton
     */
    val buttonComposable: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StringIds.loginButton),
            style = AppTheme.typography.button
        )
    }
}
