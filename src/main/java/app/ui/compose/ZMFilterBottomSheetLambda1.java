/*
 * Composable body that draws the filter sheet icon from the app's icons, with a localised content
 * description, passing null for the modifier and 0L for the colour.
 */
package app.ui.compose;

import runtime.Composer;
import runtime.ComposerKt;

import lang.Unit;

import functions.Function2;

import resources.PainterResources;
import resources.StringResources;

import app.main.Icons;
import app.main.StringIds;

import material.Icon;

final class ZMFilterBottomSheetLambda1 implements Function2 {
    public static final ZMFilterBottomSheetLambda1 INSTANCE = new ZMFilterBottomSheetLambda1();

    ZMFilterBottomSheetLambda1() {
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Casts the composer, unboxes the flags and returns Unit. Other argument types throw
        // ClassCastException.
        invoke((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        // Keeps the previous output when the low two flag bits are exactly 2 and the composer is
        // skipping. A forced call, with bit 0 set, always redraws.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(725639666, i, -1, "com.example.base.compose.ComposableSingletons$ZMFilterBottomSheetKt.lambda-1.<anonymous> (ZMFilterBottomSheet.kt:136)");
        }
        Icon.icon(PainterResources.painterResource(Icons.filterSheetIcon, composer, 0), StringResources.stringResource(StringIds.filterSheetIconDescription, composer, 0), null, 0L, composer, 0, 12);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
