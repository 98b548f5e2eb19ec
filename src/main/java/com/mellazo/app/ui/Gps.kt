/*
 * Gets the device position once, turns it into a grid locator and passes the locator to a callback
 * along with a status line. rememberGpsGrid returns an action that checks location permission and
 * starts the system permission request only if neither permission is held. Both paths end in
 * locateOnce. locateOnce uses a recent last-known fix if there is one; otherwise it asks one
 * provider for a single new fix. locateOnceAnswer then converts the fix through
 * Core.gridFromLocation. On the waiting path the callback runs twice: first with a null grid and a
 * progress status, then with the result.
 */
package com.mellazo.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.mellazo.app.core.Core
import java.util.Locale

/**
 * Both fine and coarse are requested, and holding either one is enough to go on.
 */
private val LOCATION = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * Returns an action that finds the grid square, asking for location
 * permission first if needed. The callback gets the grid (or null) and a
 * status line.
 */
@Composable
fun rememberGpsGrid(onResult: (String?, String) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Holding onResult in updated state lets the permission result and the returned action call
    // the latest callback, not the one captured at first composition.
    val cb = rememberUpdatedState(onResult)
    val granted = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.any { it }) {
            locateOnce(context) { g, st -> cb.value(g, st) }
        } else {
            cb.value(null, "Location permission was not given, so type the locator instead.")
        }
    }
    return {
        // Permission is checked again on every run of the action, because the user can grant or
        // revoke it between calls.
        val have = LOCATION.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (have) {
            locateOnce(context) { g, st -> cb.value(g, st) }
        } else {
            granted.launch(LOCATION)
        }
    }
}

@SuppressLint("MissingPermission")
private fun locateOnce(context: Context, done: (String?, String) -> Unit) {
    val lm = context.getSystemService(LocationManager::class.java)
    // getSystemService can return null, so there may be no location manager.
    if (lm == null) {
        done(null, "This phone has no location service.")
        return
    }
    // If getProviders throws, an empty list is used, and that case is reported the same as
    // location being switched off.
    val enabled = runCatching { lm.getProviders(true) }.getOrDefault(emptyList())
    if (enabled.isEmpty()) {
        done(null, "Location is off. Turn it on in the phone's quick settings, then try again.")
        return
    }

    // Anything recent is an answer with no waiting; the most accurate wins.
    val recent = enabled
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .filter { System.currentTimeMillis() - it.time < 10 * 60 * 1000 }
        .minByOrNull { it.accuracy }
    // Fixes older than 10 * 60 * 1000 = 600000 ms are dropped. minByOrNull then picks the smallest
    // accuracy radius, so a 3-minute-old 20 m fix beats a 1-minute-old 50 m one.
    if (recent != null) {
        locateOnceAnswer(done, recent)
        return
    }

    // Preference order is GPS, then network, then fused; otherwise the first enabled provider is
    // used. first() cannot throw, because enabled was checked to be non-empty above. For example,
    // enabled = [network, passive] gives network.
    val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")
        .firstOrNull { it in enabled } ?: enabled.first()
    // This null-grid progress message reaches the caller before the real answer.
    done(null, "Finding your location…")

    // getCurrentLocation exists from API level R onward. With a null cancellation signal the
    // request cannot be cancelled, and a null location it delivers is handled in locateOnceAnswer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        lm.getCurrentLocation(provider, null, context.mainExecutor) { loc -> locateOnceAnswer(done, loc) }
    } else {
        @Suppress("DEPRECATION")
        lm.requestSingleUpdate(provider, object : LocationListener {
            override fun onLocationChanged(location: Location) = locateOnceAnswer(done, location)
            // If the provider is switched off while waiting, it is reported as no fix.
            override fun onProviderDisabled(provider: String) = locateOnceAnswer(done, null)
            @Deprecated("old platforms call it")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { /* no action needed */ }
            override fun onProviderEnabled(provider: String) { /* no action needed */ }
        }, Looper.getMainLooper())
    }
}

private fun locateOnceAnswer(done: (String?, String) -> Unit, loc: Location?) {
    if (loc == null) {
        done(null, "No GPS fix yet. Try again outside or by a window.")
        return
    }
    val grid = Core.gridFromLocation(loc.latitude, loc.longitude)
    if (grid == null) {
        done(null, "Could not work out the locator.")
        return
    }
    // Locale.UK keeps a decimal point whatever the device locale is, and accuracy is cut to whole
    // metres. For example, 51.50734, -0.12776 at 12.7 m becomes "From GPS: 51.5073, -0.1278
    // (within 12 m)".
    done(grid, String.format(Locale.UK, "From GPS: %.4f, %.4f (within %d m)", loc.latitude, loc.longitude, loc.accuracy.toInt()))
}
