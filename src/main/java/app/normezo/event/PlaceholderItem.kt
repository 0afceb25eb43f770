package app.normezo.event

/**
 * Carries only a key; RegistrationItemsContent renders it as the no-requests text.
 */
open class PlaceholderItem(override val key: String) : KeyedItem
