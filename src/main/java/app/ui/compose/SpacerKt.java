/*
 * Emits an empty spacer sized along one axis by a float value, with a horizontal and a vertical
 * variant built on one pattern. Each variant records whether its size argument changed. It skips
 * re-emitting when the size did not change and the call was not forced. On leaving its restart
 * group, it registers a wrapper that calls the same function again with bit 0 of the flags set.
 */
package app.ui.compose;

import runtime.ChangedFlags;
import runtime.Composer;
import runtime.ComposerKt;
import runtime.RecomposeScope;

import lang.Unit;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.ui.Modifier;

import foundation.Spacer;

public abstract class SpacerKt {
    /**
     * Restart entry for horizontalSpacer. Setting bit 0 makes sure the skip test in the callee
     * cannot pass.
     */
    private static final Unit horizontalSpacerWrapper$lambda$2(float f, int i, Composer composer, int i2) {
        horizontalSpacer(f, composer, ChangedFlags.updateChangedFlags(i | 1));
        return Unit.INSTANCE;
    }

    private static final Unit verticalSpacerWrapper$lambda$1(float f, int i, Composer composer, int i2) {
        verticalSpacer(f, composer, ChangedFlags.updateChangedFlags(i | 1));
        return Unit.INSTANCE;
    }

    public static final void horizontalSpacer(float width, Composer composer, int i) {
        int i2;
        Composer composer2 = composer.startRestartGroup(-1293650201);
        // Bits 1 and 2 hold the caller's verdict on width. When both are clear, the composer
        // compares the value itself, giving 4 if it changed and 2 if not.
        if ((i & 6) == 0) {
            i2 = (composer2.changed(width) ? 4 : 2) | i;
        } else {
            i2 = i;
        }
        // Skips only when width was judged unchanged and bit 0 is clear. With caller flags 0 and
        // an unchanged width, i2 is 2 and 2 & 3 equals 2, so the old output stays.
        if ((i2 & 3) == 2 && composer2.getSkipping()) {
            composer2.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1293650201, i2, -1, "com.example.base.compose.HorizontalSpacer (Spacer.kt:18)");
            }
            Spacer.spacer(SizeKt.u(Modifier.Companion, width), composer2, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        RecomposeScope scope = composer2.endRestartGroup();
        if (scope != null) {
            scope.updateScope((composer3, changed) -> horizontalSpacerWrapper$lambda$2(width, i, (Composer) composer3, (Integer) changed));
        }
    }

    public static final void verticalSpacer(float height, Composer composer, int i) {
        int i2;
        Composer composer2 = composer.startRestartGroup(-1992546375);
        // Same flag handling as in horizontalSpacer, applied to height instead of width.
        if ((i & 6) == 0) {
            i2 = (composer2.changed(height) ? 4 : 2) | i;
        } else {
            i2 = i;
        }
        if ((i2 & 3) == 2 && composer2.getSkipping()) {
            composer2.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1992546375, i2, -1, "com.example.base.compose.VerticalSpacer (Spacer.kt:13)");
            }
            Spacer.spacer(SizeKt.i(Modifier.Companion, height), composer2, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        RecomposeScope scope = composer2.endRestartGroup();
        if (scope != null) {
            scope.updateScope((composer3, changed) -> verticalSpacerWrapper$lambda$1(height, i, (Composer) composer3, (Integer) changed));
        }
    }
}
