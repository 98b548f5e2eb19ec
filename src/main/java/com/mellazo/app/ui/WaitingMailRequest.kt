/*
 * A callback that asks the radio for one waiting mail by passing a single-element list that holds
 * its id.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.WaitingMail

class WaitingMailRequest(private val radio: LiveRadio, private val mail: WaitingMail) : () -> Unit {
    override fun invoke() {
        radio.getWaiting(listOf(mail.id))
    }
}
