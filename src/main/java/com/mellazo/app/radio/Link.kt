/*
 * Connection choices, each carrying a label string separate from its constant name.
 */
package com.mellazo.app.radio

enum class Link(val label: String) {
    Bluetooth("Bluetooth"),
    Usb("USB cable"),
    /** No radio at all: everything goes over the internet. */
    InternetOnly("No radio, internet only");
}
