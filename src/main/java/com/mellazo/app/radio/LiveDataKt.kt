/*
 * Turns JSON arrays, Unix-second timestamps and byte counts into display values, and Maidenhead
 * locators into coordinates. The functions keep no state beyond the shared formatters.
 */
@file:JvmName("LiveDataKt")

package com.mellazo.app.radio

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

// -------- time and size formatting --------

private val hhmm = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
/**
 * The UK locale fixes English day and month names whatever the device language is.
 */
private val dayHhmm = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.UK)
private val dateHhmm = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.UK)

/** The array's JSON objects, skipping other entries; empty for a null array. */
fun JSONArray?.objects(): List<JSONObject> = this?.let { a ->
    buildList { for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(it) } }
} ?: emptyList()

/** Short date/time: HH:mm today, EEE HH:mm this week, d MMM HH:mm further back. */
fun whenText(unix: Long): String {
    if (unix <= 0) return ""
    val t: ZonedDateTime = Instant.ofEpochSecond(unix).atZone(ZoneId.systemDefault())
    // Counts calendar days, not 24-hour spans: 23:50 yesterday seen at 00:10 today gives 1. A
    // future time gives a negative count and takes the full-date form.
    val days = ChronoUnit.DAYS.between(t.toLocalDate(), LocalDate.now())
    return when {
        days == 0L -> t.format(hhmm)
        days in 1..6 -> t.format(dayHhmm)
        else -> t.format(dateHhmm)
    }
}

fun agoText(unix: Long): String {
    if (unix <= 0) return ""
    // Whole units by integer division: 150 s gives "2 min ago", 7200 s "2 h ago"; a future time
    // gives "just now".
    val d = System.currentTimeMillis() / 1000 - unix
    return when {
        d < 60 -> "just now"
        d < 3600 -> "${d / 60} min ago"
        d < 86400 -> "${d / 3600} h ago"
        else -> "${d / 86400} d ago"
    }
}

/**
 * Rounds to the nearest kilobyte: 1536 gives 2 KB, 1535 gives 1 KB.
 */
fun sizeText(bytes: Int): String =
    if (bytes >= 1024) "${(bytes + 512) / 1024} KB" else "$bytes B"

// -------- Maidenhead grid → latitude/longitude --------

/**
 * Maidenhead locator to the latitude/longitude of the middle of its square,
 * or null if it isn't a valid locator. Four (AA00) and six (AA00AA)
 * characters are used; anything after the sixth is ignored.
 */
fun gridToLatLon(grid: String): Pair<Double, Double>? {
    val g = grid.trim().uppercase()
    // A five-character locator is rejected here by the even-length rule.
    if (g.length < 4 || g.length % 2 != 0) return null
    if (g[0] !in 'A'..'R' || g[1] !in 'A'..'R' || !g[2].isDigit() || !g[3].isDigit()) return null
    // For "JO01": lon = 9·20 − 180 + 0·2 = 0 and lat = 14·10 − 90 + 1 = 51, so the result is
    // (51.5, 1.0).
    var lon = (g[0] - 'A') * 20.0 - 180 + (g[2] - '0') * 2.0
    var lat = (g[1] - 'A') * 10.0 - 90 + (g[3] - '0') * 1.0
    var lonMin = 2.0   // one square: 2° × 1°
    var latMin = 1.0
    if (g.length >= 6) {
        if (g[4] !in 'A'..'X' || g[5] !in 'A'..'X') return null
        lon += (g[4] - 'A') * (2.0 / 24)   // subsquare: 5' × 2.5'
        lat += (g[5] - 'A') * (1.0 / 24)
        lonMin = 2.0 / 24
        latMin = 1.0 / 24
    }
    return Pair(lat + latMin / 2, lon + lonMin / 2)   // centre of the square
}
