/*
 * Mutable data record of one calling frequency: the group it is listed under, its frequency in MHz
 * as text, a short label and a line of detail.
 */
package uniffi.wcr_mobile

data class CallingFreqInfo(
    var group: String,
    var mhz: String,
    var label: String,
    var detail: String,
) {
    companion object
}
