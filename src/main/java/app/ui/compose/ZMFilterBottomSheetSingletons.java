/*
 * Creates the filter sheet's composable lambda around ZMFilterBottomSheetLambda1 once, at class
 * initialisation. getLambda1 hands out that same instance on every call.
 */
package app.ui.compose;

import lambdas.ComposableLambdas;

import functions.Function2;

public final class ZMFilterBottomSheetSingletons {
    public static final ZMFilterBottomSheetSingletons INSTANCE = new ZMFilterBottomSheetSingletons();
    private static Function2 lambda1 = ComposableLambdas.composableLambdaInstance(725639666, false, ZMFilterBottomSheetLambda1.INSTANCE);

    public final Function2 getLambda1() {
        return lambda1;
    }
}
