/*
 * Wraps a LiveRadio so that invoking it calls checkMail with no arguments.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.LiveRadio

class CheckMailConsole(private val receiver: LiveRadio) : () -> Unit {
    override fun invoke() {
        receiver.checkMail()
    }
}
