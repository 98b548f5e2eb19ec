/*
 * Lists the four mesh modes, each pairing an id string with the plain words shown in the doc
 * comment.
 */
package com.mellazo.app.radio

/**
 * How this device uses the mesh:
 *
 *   - [Internet]      chat over the hub, no radio
 *   - [InternetRadio] radio + hub gateway
 *   - [Radio]         radio only, nothing forwarded
 *   - [RadioPlus]     radio, a gateway may carry mail
 */
enum class Mode(val id: String, val words: String) {
    /**
     * Ids are lowercase and hyphenated, unlike the constant names, so look a mode up by id, never
     * by valueOf.
     */
    Internet("internet", "chat over the hub, no radio"),
    InternetRadio("internet-radio", "radio + hub gateway"),
    Radio("radio", "radio only, nothing forwarded"),
    RadioPlus("radio-plus", "radio, a gateway may carry mail"),
}
