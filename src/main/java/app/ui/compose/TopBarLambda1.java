/*
 * Composable body that draws the top-bar button icon from the app's icon resources, tinted with
 * the theme's top-bar content colour and given a null content description.
 */
package app.ui.compose;

import runtime.Composer;
import runtime.ComposerKt;

import lang.Unit;

import functions.Function2;

import resources.PainterResources;

import ui.theme.AppTheme;

import material.Icon;

import app.main.Icons;

final class TopBarLambda1 implements Function2 {
    public static final TopBarLambda1 INSTANCE = new TopBarLambda1();

    TopBarLambda1() {
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Bridge for the untyped interface. It casts the composer, unboxes the flags and returns
        // Unit. Other argument types throw ClassCastException, and a null flags value throws
        // NullPointerException.
        invoke((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        // Leaves the earlier output in place only when the low two flag bits are exactly 2
        // (unchanged, not forced) and the composer allows skipping.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1701420799, i, -1, "com.example.base.compose.ComposableSingletons$TopBarButtonsKt.lambda-1.<anonymous> (TopBarButtons.kt:168)");
        }
        Icon.icon(PainterResources.painterResource(Icons.topBarButtonIcon, composer, 0), null, null, AppTheme.INSTANCE.getColors(composer, 6).getTopBarContent(), composer, 48, 4);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
