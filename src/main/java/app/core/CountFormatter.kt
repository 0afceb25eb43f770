package app.core

/** Formats an unread count for a badge: counts above 99 read "99+". */
object CountFormatter {
    fun formatCount(count: Int): String = if (count > 99) "99+" else count.toString()
}
