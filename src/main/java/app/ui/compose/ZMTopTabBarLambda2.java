/*
 * Composable body that emits no content. Apart from the skip check, it only brackets a trace event
 * when tracing is active.
 */
package app.ui.compose;

import runtime.Composer;
import runtime.ComposerKt;

import lang.Unit;

import functions.Function2;

final class ZMTopTabBarLambda2 implements Function2 {
    public static final ZMTopTabBarLambda2 INSTANCE = new ZMTopTabBarLambda2();

    ZMTopTabBarLambda2() {
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Casts the composer and unboxes the flags before delegating. Other argument types throw
        // ClassCastException.
        invoke((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-648566660, i, -1, "com.example.base.compose.ComposableSingletons$ZMTopTabBarKt.lambda-2.<anonymous> (ZMTopTabBar.kt:106)");
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
