/*
 * Mutable data record of a station's configuration, including its callsign, grid, frequency in
 * kHz, preset, radio port and flags.
 */
package uniffi.wcr_mobile

data class StationSetup(
    var home: String,
    var callsign: String,
    var grid: String,
    var mode: String,
    var frequencyKhz: UInt,
    var preset: String,
    var modem73: String,
    var radioPort: UShort,
    var radioName: String,
    var btVhfFast: Boolean,
) {
    companion object
}
