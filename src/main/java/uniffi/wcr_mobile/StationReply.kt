/*
 * Mutable data record that pairs an unsigned 16-bit code with a body string.
 */
package uniffi.wcr_mobile

data class StationReply(
    var code: UShort,
    var body: String,
) {
    companion object
}
