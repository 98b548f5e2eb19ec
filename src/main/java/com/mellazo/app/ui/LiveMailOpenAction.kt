/*
 * Binds one mail to an id-taking open handler and yields a no-argument callback.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.LiveMail

class LiveMailOpenAction(private val onOpen: (String) -> Unit, private val mail: LiveMail) : () -> Unit {
    override fun invoke() {
        onOpen(mail.id)
    }
}
