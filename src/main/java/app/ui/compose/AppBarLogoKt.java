/*
 * Draws the app logo from the theme's image set as an image with a localised description, with a
 * height that follows the logo's own proportions. The composable runs inside a restart group. When
 * the group closes, it registers a lambda that calls the composable again with bit 0 of the flags
 * set, so a later recomposition goes through the same code path.
 */
package app.ui.compose;

import runtime.ChangedFlags;
import runtime.Composer;
import runtime.ComposerKt;
import runtime.RecomposeScope;

import lang.Unit;

import painter.ImagePainter;

import androidx.compose.foundation.layout.AspectRatioKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.ui.Modifier;

import components.TextComponents;

import resources.PainterResources;
import resources.StringResources;

import app.main.StringIds;

import ui.theme.AppTheme;

public abstract class AppBarLogoKt {
    /**
     * Entry point for the restart scope. ORing 1 into the original flags makes them nonzero, so
     * the skip test in AppBarLogo never passes on a call from here.
     */
    private static final Unit AppBarLogoWrapper$lambda$1(int i, Composer composer, int i2) {
        AppBarLogo(composer, ChangedFlags.updateChangedFlags(i | 1));
        return Unit.INSTANCE;
    }

    public static final void AppBarLogo(Composer composer, int i) {
        Composer composer2 = composer.startRestartGroup(-1775148625);
        // The body runs whenever any caller flag is set. The previous output is reused only when
        // the flags are 0 and the composer is skipping.
        if (i != 0 || !composer2.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1775148625, i, -1, "com.example.base.compose.AppBarLogo (AppBarLogo.kt:13)");
            }
            ImagePainter painter = PainterResources.painterResource(AppTheme.INSTANCE.getImages(composer2, 6).getLogo(), composer2, 0);
            // Full width, height following the logo's intrinsic width/height ratio
            Modifier modifier = AspectRatioKt.aspectRatio$default(SizeKt.h(Modifier.Companion, 0.0f, 1, null), Float.intBitsToFloat((int) (painter.getIntrinsicSize() >> 32)) / Float.intBitsToFloat((int) (painter.getIntrinsicSize() & 4294967295L)), false, 2, null);
            TextComponents.image(painter, StringResources.stringResource(StringIds.appLogoDescription, composer2, 0), modifier, null, null, 0.0f, null, composer2, 0, 120);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer2.skipToGroupEnd();
        }
        RecomposeScope scope = composer2.endRestartGroup();
        if (scope != null) {
            scope.updateScope((composer3, changed) -> AppBarLogoWrapper$lambda$1(i, (Composer) composer3, (Integer) changed));
        }
    }
}
