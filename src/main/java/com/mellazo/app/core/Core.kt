/*
 * Wraps the Rust core's generated bindings so the app can still run when the native library fails
 * to load. Each call first checks `loaded`, which is computed once by trying `coreVersion()`. When
 * the library is missing, calls return null, an empty list or fixed text instead of throwing.
 */
package com.mellazo.app.core

import uniffi.wcr_mobile.CallingFreqInfo
import uniffi.wcr_mobile.PresetInfo
import uniffi.wcr_mobile.coreVersion

/** The Rust core, called through its generated Kotlin bindings (UniFFI). */
object Core {
    // Touching the namespace loads the library; check loading once so a
    // missing or wrong-ABI library is caught here rather than on first real call.
    private val loaded: Boolean = runCatching { coreVersion() }.isSuccess

    val version: String? get() = if (loaded) coreVersion() else null
    fun presets(): List<PresetInfo> = if (loaded) uniffi.wcr_mobile.presets() else emptyList()

    fun describeFrequency(mhz: String): String? =
        if (loaded) uniffi.wcr_mobile.describeFrequency(mhz) else null
    fun frequencyWarning(mhz: String): String? =
        if (loaded) uniffi.wcr_mobile.frequencyWarning(mhz) else null
    /**
     * The byte count is converted to an unsigned value, which is the type the binding takes.
     */
    fun airtimeSeconds(preset: String, bytes: Int): Double? =
        if (loaded) uniffi.wcr_mobile.airtimeSeconds(preset, bytes.toUInt()) else null
    fun callingFreqs(): List<CallingFreqInfo> = if (loaded) uniffi.wcr_mobile.callingFreqs() else emptyList()
    /**
     * Unlike the other calls, this never returns null: without the library it falls back to a
     * fixed warning text.
     */
    fun btVhfFastWarning(): String =
        if (loaded) uniffi.wcr_mobile.btVhfFastWarning()
        else "Experimental, untested over Bluetooth."
    /** Grid locator from a GPS fix. */
    fun gridFromLocation(lat: Double, lon: Double): String? =
        if (loaded) uniffi.wcr_mobile.gridFromLocation(lat, lon) else null
}
