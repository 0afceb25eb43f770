/*
 * Draws a filled circle in the theme accent colour, 14 dp across unless a size is given, with an
 * optional caller modifier. Bits 0 and 1 of the last argument mark which of modifier and size the
 * caller left out. The restart lambda replays the call with those same bits.
 */
package app.ui.compose;

import runtime.ChangedFlags;
import runtime.Composer;
import runtime.ComposerKt;
import runtime.RecomposeScope;

import lang.Unit;

import draw.DrawModifier;

import unit.Dp;

import shape.Shapes;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.f_2;
import androidx.compose.ui.Modifier;

import ui.theme.AppTheme;

public abstract class UnreadIndicatorKt {
    private static final Unit UnreadIndicatorWrapper$lambda$2(Modifier modifier, float f, int i, int i2, Composer composer, int i3) {
        UnreadIndicator(modifier, f, composer, ChangedFlags.updateChangedFlags(i | 1), i2);
        return Unit.INSTANCE;
    }

    public static final void UnreadIndicator(Modifier modifier, float f, Composer composer, int i, int i2) {
        int i3;
        Composer composer2 = composer.startRestartGroup(-398992624);
        // An omitted modifier is marked 6, whose low pair is 2, the unchanged value. Omitted
        // arguments therefore never block skipping; the same holds for 48 on the size slot.
        int i6 = i2 & 1;
        if (i6 != 0) {
            i3 = i | 6;
        } else if ((i & 6) == 0) {
            i3 = (composer2.changed(modifier) ? 4 : 2) | i;
        } else {
            i3 = i;
        }
        int i4 = i2 & 2;
        if (i4 != 0) {
            i3 |= 48;
        } else if ((i & 48) == 0) {
            i3 |= composer2.changed(f) ? 32 : 16;
        }
        // The mask 19 selects bit 0 plus the unchanged bit of each parameter. With only the size
        // omitted and an unchanged modifier, the flags are 2 | 48 = 50, and 50 & 19 = 18, so the
        // call is skipped.
        if ((i3 & 19) == 18 && composer2.getSkipping()) {
            composer2.skipToGroupEnd();
        } else {
            if (i6 != 0) {
                modifier = Modifier.Companion;
            }
            if (i4 != 0) {
                f = Dp.of(14);
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-398992624, i3, -1, "com.example.base.compose.UnreadIndicator (UnreadIndicator.kt:14)");
            }
            // Filled circle of the given size
            f_2.a(BackgroundKt.d(DrawModifier.clip(SizeKt.p(modifier, f), Shapes.getCircleShape()), AppTheme.INSTANCE.getColors(composer2, 6).getAccent(), null, 2, null), composer2, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        RecomposeScope scope = composer2.endRestartGroup();
        if (scope != null) {
            Modifier modifier2 = modifier;
            float f2 = f;
            scope.updateScope((composer3, changed) -> UnreadIndicatorWrapper$lambda$2(modifier2, f2, i, i2, (Composer) composer3, (Integer) changed));
        }
    }
}
