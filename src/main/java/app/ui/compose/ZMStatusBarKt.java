/*
 * Paints the system status bar area in a colour given by the caller, or in the theme's status bar
 * colour when bit 0 of the last argument marks the colour as omitted. It follows the same restart
 * and skip pattern as the other composables here and replays the resolved colour on restart.
 */
package app.ui.compose;

import runtime.ChangedFlags;
import runtime.Composer;
import runtime.ComposerKt;
import runtime.RecomposeScope;

import lang.Unit;

import app.singleflight.ZIndexModifiers;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.f_2;
import androidx.compose.ui.Modifier;

import foundation.Insets;
import foundation.SystemBarInsets;
import foundation.WindowInsetsPaddings;

import ui.theme.AppTheme;

public abstract class ZMStatusBarKt {
    private static final Unit ZMStatusBarWrapper$lambda$1(long j, int i, int i2, Composer composer, int i3) {
        ZMStatusBar(j, composer, ChangedFlags.updateChangedFlags(i | 1), i2);
        return Unit.INSTANCE;
    }

    public static final void ZMStatusBar(long j, Composer composer, int i, int i2) {
        int i3;
        Composer composer2 = composer.startRestartGroup(290656914);
        if ((i & 6) == 0) {
            // An omitted colour is never compared and is flagged 2, the unchanged value, so it
            // cannot prevent skipping.
            i3 = ((i2 & 1) == 0 && composer2.changed(j) ? 4 : 2) | i;
        } else {
            i3 = i;
        }
        if ((i3 & 3) == 2 && composer2.getSkipping()) {
            composer2.skipToGroupEnd();
        } else {
            composer2.startDefaults();
            // On a restart (bit 0 set) with valid defaults, the colour captured by the restart
            // lambda is kept instead of being read from the theme again.
            if ((i & 1) != 0 && !composer2.getDefaultsInvalid()) {
                composer2.skipToGroupEnd();
                if ((i2 & 1) != 0) {
                    i3 &= -15;
                }
            } else if ((i2 & 1) != 0) {
                j = AppTheme.INSTANCE.getColors(composer2, 6).getStatusBar();
                // Clearing bits 1 to 3 drops any change verdict for the colour, since the value
                // now comes from the theme and not from the caller.
                i3 &= -15;
            }
            composer2.endDefaults();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(290656914, i3, -1, "com.example.base.compose.ZMStatusBar (ZMStatusBar.kt:15)");
            }
            // Full-width coloured box on top of everything, sized by the status bar insets
            f_2.a(WindowInsetsPaddings.windowInsetsPadding(SizeKt.h(BackgroundKt.d(ZIndexModifiers.zIndex(Modifier.Companion, 9999.0f), j, null, 2, null), 0.0f, 1, null), SystemBarInsets.getStatusBars(Insets.companion, composer2, 6)), composer2, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        RecomposeScope scope = composer2.endRestartGroup();
        if (scope != null) {
            long j3 = j;
            scope.updateScope((composer3, changed) -> ZMStatusBarWrapper$lambda$1(j3, i, i2, (Composer) composer3, (Integer) changed));
        }
    }
}
