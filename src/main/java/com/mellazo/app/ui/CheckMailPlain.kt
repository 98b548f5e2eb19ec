/*
 * A zero-argument callback that forwards each invocation to the radio's checkMail.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.LiveRadio

class CheckMailPlain(private val receiver: LiveRadio) : () -> Unit {
    override fun invoke() {
        receiver.checkMail()
    }
}
