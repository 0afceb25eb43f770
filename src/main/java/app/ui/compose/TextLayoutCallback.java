/*
 * Stores the arguments needed to place a flexible row layout. Once given a placement scope, it
 * hands all six stored values plus that scope to FlexRowMeasurePolicy.placeRowsEntry and returns
 * whatever that call returns. The constructor fills every field, and since all are final, nothing
 * changes them afterwards.
 */
package app.ui.compose;

import app.singleflight.Alignment;

import functions.Function1;

import layout.MeasureScope;
import layout.Placeable;

import java.util.List;

public final class TextLayoutCallback implements Function1 {
    public final List items;
    public final int spacing;

    public TextLayoutCallback(List list, Alignment.Horizontal horizontal, int i, MeasureScope measureScope, int i2, int i3) {
        this.items = list;
        this.arrangement = horizontal;
        this.spacing = i;
        this.measurePolicy = measureScope;
        this.flags = i2;
        this.mode = i3;
    }

    @Override
    public final Object invoke(Object obj) {
        List list = this.items;
        Alignment.Horizontal horizontal = this.arrangement;
        int i = this.spacing;
        MeasureScope measureScope = this.measurePolicy;
        int i2 = this.flags;
        int i3 = this.mode;
        // The single argument must be a Placeable.PlacementScope; any other type fails here with a
        // ClassCastException.
        Placeable.PlacementScope placementScope = (Placeable.PlacementScope) obj;
        return FlexRowMeasurePolicy.placeRowsEntry(list, horizontal, i, measureScope, i2, i3, placementScope);
    }

    public final Alignment.Horizontal arrangement;
    public final int flags;
    public final MeasureScope measurePolicy;
    public final int mode;
}
