/*
 * Keeps one process-wide Radio in Compose state so screens recompose when it changes. It chooses
 * between a lazily built simulated radio and a live one that is made at most once. The live radio
 * starts from the simulated status overlaid with saved preferences. Switching station saves the
 * choice, stops the listening service and ends the process so the app relaunches with the new
 * choice stored.
 */
package com.mellazo.app.radio

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf

// Holds the radio every screen talks to: the simulated one or the live one.
object Station {
    const val PREFS = "settings"

    const val BT_FAST = "bt_vhf_fast"
    const val STATION_ON = "station_on"
    const val LISTEN_BG = "listen_in_background"

    /**
     * Keys inside the PREFS file, read back by withIdentity.
     */
    const val FREQ = "freq"
    const val PRESET = "preset"
    const val CALL = "call"
    const val GRID = "grid"
    const val SETUP_DONE = "setup_done"

    /**
     * Cached after first creation, so turning the station back on reuses the same live radio.
     */
    private var live: LiveRadio? = null
    private val simulated: SimulatedRadio by lazy { SimulatedRadio() }

    /**
     * Compose state that starts on the simulated radio, so readers of radio recompose when useReal
     * swaps it.
     */
    private val radioState = mutableStateOf<Radio>(simulated)
    private val openRequestState = mutableStateOf<String?>(null)
    var radio: Radio
        get() = radioState.value
        private set(value) { radioState.value = value }

    // Channel a notification asked to open.
    var openRequest: String?
        get() = openRequestState.value
        set(value) { openRequestState.value = value }

    /**
     * Volatile, so a write from one thread is seen by other threads at once.
     */
    @Volatile
    var visible = false

    // The live radio is created once and starts from the saved identity.
    fun useReal(context: Context, on: Boolean) {
        radio = if (on) {
            live ?: LiveRadio(
                context.applicationContext,
                withIdentity(context, simulated.status)
            ).also { live = it }
        } else simulated
    }

    // Overlays the saved settings on the given status; blank saved values are ignored.
    private fun withIdentity(context: Context, base: Status): Status {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A saved call of "  " is blank, so base.call is kept. A missing key falls back the same
        // way.
        fun saved(key: String, fallback: String) = p.getString(key, null)?.ifBlank { null } ?: fallback
        return base.copy(
            call = saved(CALL, base.call),
            grid = saved(GRID, base.grid),
            freq = saved(FREQ, base.freq),
            preset = saved(PRESET, base.preset),
            // Without the flag, a saved call sign means setup was already done.
            setUp = p.getBoolean(SETUP_DONE, p.contains(CALL)),
            listenInBackground = p.getBoolean(LISTEN_BG, base.listenInBackground),
        )
    }

    fun switchStation(context: Context, on: Boolean) {
        // commit() writes synchronously, so the flag is on disk before restartApp ends the
        // process. apply() could be lost.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(STATION_ON, on).commit()
        ListeningService.stop(context)
        restartApp(context)
    }

    // Relaunches the task and ends the process so the app starts fresh.
    fun restartApp(context: Context) {
        // With no launch intent the method returns early and the process keeps running.
        val i = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(
            Intent.makeRestartActivityTask(i.component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        Runtime.getRuntime().exit(0)
    }
}
