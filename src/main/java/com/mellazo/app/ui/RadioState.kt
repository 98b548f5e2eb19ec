/*
 * Maps each radio state to the four-character tag shown for it.
 */
package com.mellazo.app.ui

/** The radio state and the short tag shown for it. */
enum class RadioState(val tag: String) {
  Linked("[RX]"),
  Tx("[TX]"),
  Waiting("[..]"),
  Off("[--]"),
}
