/*
 * Builds CARTO basemap tile URLs and caches loaded tiles in a snapshot map that recomposes its
 * readers on change.
 */
package com.mellazo.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

/** Base map tiles from CARTO basemaps, with a cache of loaded ones. */
object Tiles {
  val cache: SnapshotStateMap<String, ImageBitmap> = mutableStateMapOf<String, ImageBitmap>()
  /**
   * dark selects the dark_all style, otherwise light_all. The system property mellazo.tiles
   * points it at another tile server.
   */
  fun url(dark: Boolean, z: Int, x: Int, y: Int) =
    "${System.getProperty("mellazo.tiles", "https://basemaps.cartocdn.com")}/${if (dark) "dark_all" else "light_all"}/$z/$x/$y@2x.png?key=YOUR_API_KEY"
}
