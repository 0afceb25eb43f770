package app.compose.extensions

import android.text.format.DateFormat
import app.util.Logger
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Formats a [LocalDate] using an Android best-effort date skeleton.
 */
fun LocalDate.formatDateSkeleton(skeleton: String): String =
    format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)))

/**
 * Formats an [OffsetDateTime] using an Android best-effort date-time skeleton and optional zone.
 */
fun OffsetDateTime.formatDateTimeSkeleton(
    skeleton: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String {
    val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)
    // withZone makes the formatter convert the instant into zoneId, so the output shows wall-clock
    // time there, not the stored offset.
    val formatter = DateTimeFormatter.ofPattern(pattern).withZone(zoneId)
    return format(formatter)
}

fun LocalDate.formatDatePattern(pattern: String): String =
    format(DateTimeFormatter.ofPattern(pattern))

fun OffsetDateTime.formatDateTimePattern(pattern: String): String =
    format(DateTimeFormatter.ofPattern(pattern))

fun OffsetDateTime.formatDateTimePatternInZone(
    pattern: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String =
    DateTimeFormatter.ofPattern(pattern).withZone(zoneId).format(this)

fun LocalDate.formatLocalizedDate(formatStyle: FormatStyle = FormatStyle.LONG): String =
    DateTimeFormatter.ofLocalizedDate(formatStyle).format(this)

fun OffsetDateTime.formatLocalizedDateTime(
    dateFormatStyle: FormatStyle = FormatStyle.LONG,
    timeFormatStyle: FormatStyle = FormatStyle.SHORT,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String =
    DateTimeFormatter.ofLocalizedDateTime(dateFormatStyle, timeFormatStyle)
        .withZone(zoneId)
        .format(this)

fun formatEpochSecondsDate(epochSeconds: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
    epochSeconds.fromEpochSeconds().formatLocalizedDateInZone(zoneId = zoneId)


fun OffsetDateTime.formatLocalizedDateInZone(
    formatStyle: FormatStyle = FormatStyle.LONG,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String =
    DateTimeFormatter.ofLocalizedDate(formatStyle).withZone(zoneId).format(this)

/**
 * Formats the time elapsed until now as an English relative label, or with [absoluteDateFormat]
 * when it lies more than a week in the past.
 */
fun OffsetDateTime.formatRelativeTime(
    absoluteDateFormat: (OffsetDateTime) -> String = { formatDefaultDateTime(it) },
): String {
    val nowUtc = Instant.now().atOffset(ZoneOffset.UTC)
    val thenUtc = this

    // Negative for times in the future, so every counter below is negative too and the result is
    // "Just now".
    val diffSeconds = ChronoUnit.SECONDS.between(thenUtc, nowUtc)
    // 7 * 24 * 60 * 60 = 604800 seconds; any older time gets the absolute format instead of a
    // relative label.
    if (diffSeconds > 7L * 24L * 60L * 60L) {
        return absoluteDateFormat(this)
    }

    val years = ChronoUnit.YEARS.between(thenUtc, nowUtc)
    val months = ChronoUnit.MONTHS.between(thenUtc, nowUtc)
    val weeks = ChronoUnit.WEEKS.between(thenUtc, nowUtc)
    val days = ChronoUnit.DAYS.between(thenUtc, nowUtc)
    val hours = ChronoUnit.HOURS.between(thenUtc, nowUtc)
    val minutes = ChronoUnit.MINUTES.between(thenUtc, nowUtc)
    val seconds = ChronoUnit.SECONDS.between(thenUtc, nowUtc)

    // Larger units are tested first. For example, 90 minutes gives hours = 1, so the label is "1
    // hour ago", not "90 minutes ago".
    return when {
        years >= 1 -> "$years years ago"
        months >= 2 -> "$months months ago"
        months >= 1 -> "1 month ago"
        weeks >= 2 -> "$weeks weeks ago"
        weeks >= 1 -> "1 week ago"
        days >= 2 -> "$days days ago"
        days >= 1 -> "1 day ago"
        hours >= 2 -> "$hours hours ago"
        hours >= 1 -> "1 hour ago"
        minutes >= 2 -> "$minutes minutes ago"
        minutes >= 1 -> "1 minute ago"
        // 0 or 1 second falls through to "Just now".
        seconds >= 2 -> "$seconds seconds ago"
        else -> "Just now"
    }
}

/**
 * Default absolute format is the LONG localized date in the system zone, without the time.
 */
private fun formatDefaultDateTime(torrent: OffsetDateTime): String =
    torrent.formatLocalizedDateInZone()

/**
 * Parses a date string with [pattern], returning null on malformed input.
 */
fun String.parseLocalDate(pattern: String = "yyyy-MM-dd"): LocalDate? = try {
    // The whole string must match the pattern; leftover or missing characters throw and give null.
    LocalDate.parse(this, DateTimeFormatter.ofPattern(pattern))
} catch (e: DateTimeParseException) {
    Logger.log(e.toString())
    null
}


fun String.parseOffsetDateTime(pattern: String = "yyyy-MM-dd"): OffsetDateTime? = try {
    // The parsed date becomes midnight at UTC. Input that does not parse gives null.
    parseLocalDate(pattern)?.let { OffsetDateTime.of(it, LocalTime.MIDNIGHT, ZoneOffset.UTC) }
} catch (e: DateTimeParseException) {
    Logger.log(e.toString())
    null
}

/**
 * Kept at the UTC offset; formatters taking a zoneId convert for display.
 */
fun Long.fromEpochSeconds(): OffsetDateTime =
    Instant.ofEpochSecond(this).atOffset(ZoneOffset.UTC)
