/*
 * Mutable data record holding a preset's name, its description and whether it uses the radio TNC.
 */
package uniffi.wcr_mobile

data class PresetInfo(
    var name: String,
    var description: String,
    var usesRadioTnc: Boolean,
) {
    companion object
}
