/*
 * Each theme carries a label that differs from its constant name.
 */
package com.mellazo.app.ui.theme

/**
 * The two visual themes.
 */
enum class Look(val label: String) {
    Material("Standard"),
    Modem73("modem73"),
}
