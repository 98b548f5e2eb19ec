/*
 * Downloads tile images one at a time on the IO dispatcher and stores the decoded bitmaps in the
 * shared Tiles.cache, keyed by URL. URLs already cached are skipped, so repeated calls only fetch
 * what is missing.
 */
package com.mellazo.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchTiles(needed: List<Triple<Int, Int, String>>) {
    for (t in needed) {
        val url = t.third
        if (url in Tiles.cache) continue
        val img = withContext(Dispatchers.IO) {
            // Network or decode failures become null, so that tile is left out and tried again on
            // a later call.
            runCatching {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    setRequestProperty("User-Agent", "tile-viewer-android")
                    setRequestProperty("Referer", "https://tiles-client.example/")
                    connectTimeout = 8000; readTimeout = 8000
                }
                c.inputStream.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            }.getOrNull()
        }
        if (img != null) {
            // Once the cache holds more than 300 entries, it is emptied entirely rather than
            // trimmed.
            if (Tiles.cache.size > 300) Tiles.cache.clear()
            Tiles.cache[url] = img
        }
    }
}
