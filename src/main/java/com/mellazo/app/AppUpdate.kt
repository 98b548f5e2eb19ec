/*
 * Finds a newer APK on GitHub Releases and offers it for download, except when the Play Store
 * installed the app. check fetches JSON on the calling thread, so Android requires it to run off
 * the main thread. release reduces each JSON entry to a Release, and pick filters and ranks the
 * Release list by version using compare. offer is Compose state that this code never sets. later
 * persists the snoozed version: hide writes it and load restores it.
 */
package com.mellazo.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** In-app update: check GitHub Releases and offer the APK on non-Play installs. */
object AppUpdate {
    private const val REPO = "https://api.github.com/repos/example-owner/example-app"
    private const val PLAY = "com.android.vending"
    private const val LATER = "update_later"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L

    /** Newer release found. `version` dismisses, `url` is the APK download. */
    data class Offer(val version: String, val url: String)

    /** Set when a newer release exists. Compose state, observe directly. */
    var offer by mutableStateOf<Offer?>(null)

    /**
     * The snoozed version, where empty means none; only load and hide can change it.
     */
    var later by mutableStateOf("")
        private set

    /** False on Play installs: the Play Store owns the update flow there. */
    fun enabled(context: Context): Boolean = installer(context) != PLAY

    /**
     * A missing key yields an empty string, so later is never null.
     */
    fun load(context: Context) {
        later = prefs(context).getString(LATER, "") ?: ""
    }

    /** Snooze this version until something newer ships. */
    fun hide(context: Context, version: String) {
        later = version
        prefs(context).edit().putString(LATER, version).apply()
    }

    /**
     * Fetch releases from GitHub and pick one newer than the running
     * version 1.1.0, or null if none qualifies. Network and parse
     * failures are thrown to the caller.
     */
    fun check(): Offer? {
        // "1.1.0" has no "-rc", so only releases/latest is fetched and pick receives a single
        // release.
        val prerelease = isRc("1.1.0")
        // The feed's address; -Dmellazo.releases points it at a stand-in.
        val repo = System.getProperty("mellazo.releases", REPO)
        // Release candidates need the list endpoint; stable builds only look at the latest release.
        val url = if (prerelease) "$repo/releases?per_page=10"
                  else "$repo/releases/latest"
        val body = get(url)
        // The list endpoint returns a JSON array and latest returns an object; parsing the body as
        // the wrong one throws JSONException.
        val releases = if (prerelease) {
            JSONArray(body).let { array ->
                (0 until array.length()).map { release(array.getJSONObject(it)) }
            }
        } else {
            listOf(release(JSONObject(body)))
        }
        return pick(releases, "1.1.0")
    }

    /** Hand the APK to the browser; it downloads and runs the installer. */
    fun download(context: Context, offer: Offer) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(offer.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        Toast.makeText(context, "Downloading ${offer.version} in your " +
                "browser. Open the file when it is done to update.",
                Toast.LENGTH_LONG).show()
    }

    /** Highest offerable release above [current]. Pure logic. */
    fun pick(releases: List<Release>, current: String): Offer? {
        // An rc current version accepts rc and stable releases; a stable one accepts stable
        // releases only. With current 1.1.0 and tags v1.2.0-rc1 and v1.1.5, the rc is dropped and
        // 1.1.5 is offered.
        val prerelease = isRc(current)
        return releases
            .filter { !it.draft && it.apkUrl != null }
            .map { it.tag.removePrefix("v") to it.apkUrl!! }
            .filter { (version, _) ->
                (prerelease || !isRc(version)) && compare(version, current) > 0
            }
            .maxWithOrNull { a, b -> compare(a.first, b.first) }
            ?.let { (version, url) -> Offer(version, url) }
    }

    fun isRc(version: String) = version.contains("-rc")

    /** Compare dotted versions, rc below its release. Unparseable sorts lowest. */
    fun compare(a: String, b: String): Int {
        // An unparseable a ties with an unparseable b and ranks below a parseable one. parse
        // always returns four numbers, so zip compares all of them: "1.10.0" beats "1.9.0"
        // numerically, and "1.2.0-rc2" becomes [1,2,0,2], below "1.2.0" at [1,2,0,MAX].
        val pa = parse(a) ?: return if (parse(b) == null) 0 else -1
        val pb = parse(b) ?: return 1
        return pa.zip(pb).map { (x, y) -> x.compareTo(y) }.firstOrNull { it != 0 } ?: 0
    }

    private fun parse(version: String): List<Long>? {
        val core = version.removePrefix("v")
        val base = core.substringBefore("-rc")
        // A bare "-rc" or a non-numeric suffix makes the whole version unparseable. A stable
        // version takes Long.MAX_VALUE so it ranks above every rc of the same base.
        val rc = if (core.contains("-rc")) core.substringAfter("-rc").toLongOrNull() ?: return null
                 else Long.MAX_VALUE
        val parts = base.split(".").map { it.toLongOrNull() ?: return null }
        return if (parts.size == 3) parts + rc else null
    }

    private fun release(j: JSONObject): Release {
        val assets = j.optJSONArray("assets") ?: JSONArray()
        // Only the first asset matching the name pattern counts. An empty or absent download URL
        // becomes null, and pick then drops the release.
        val apk = (0 until assets.length()).map { assets.getJSONObject(it) }
            .firstOrNull {
                val name = it.optString("name")
                name.startsWith("weechat-radio-android-") && name.endsWith(".apk")
            }
        return Release(j.optString("tag_name"), j.optBoolean("draft"),
            apk?.optString("browser_download_url").orEmpty().ifEmpty { null })
    }

    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/vnd.github+json")
            conn.setRequestProperty("User-Agent", "weechat-radio-android")
            // Reading responseCode sends the request. Any status other than 200 throws, and
            // finally disconnects even then.
            if (conn.responseCode != 200)
                throw IllegalStateException("GitHub answered ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Any failure yields null, and a null installer differs from PLAY, so enabled returns true.
     */
    private fun installer(context: Context): String? = runCatching {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= 30)
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        else
            @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
    }.getOrNull()

    /**
     * load and hide share this private file under key LATER.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    data class Release(val tag: String, val draft: Boolean, val apkUrl: String?)
}
