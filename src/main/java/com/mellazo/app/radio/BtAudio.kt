/*
 * Labelled choices for routing device audio to a Bluetooth rig.
 */
package com.mellazo.app.radio

/** How the on-device audio reaches a Bluetooth rig. */
enum class BtAudio(val label: String) {
    Modem73("modem73"),
    Tnc1200("TNC 1200"),
    HeadsetVox("Headset VOX"),
}
