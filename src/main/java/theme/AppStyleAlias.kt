package theme

/** The name that callers give the app theme values; it stands for ui.theme.AppTheme. */
typealias AppStyle = ui.theme.AppTheme
