/*
 * Frame types, each with the short word shown for it.
 */
package com.mellazo.app.radio

enum class FrameKind(val words: String) {
    Bulletin("bulletin"),
    Receipt("receipt"),
    Mail("mail"),
    Direct("dm"),
}
