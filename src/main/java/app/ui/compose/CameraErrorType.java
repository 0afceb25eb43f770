/*
 * Enumerates two camera error cases, NoCameraAvailable and CameraStartupError, in that declaration
 * order.
 */
package app.ui.compose;

import app.enums.EnumEntries;
import app.enums.EnumEntriesFactory;

public enum CameraErrorType {
    NoCameraAvailable,
    CameraStartupError;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.fromEntries(values());
}
