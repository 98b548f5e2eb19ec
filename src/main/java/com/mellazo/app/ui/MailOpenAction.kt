/*
 * Defers opening a mail: invoking it passes the stored mail to onOpen.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.Mail

internal class MailOpenAction(
    private val onOpen: (Mail) -> Unit,
    private val mail: Mail
) : () -> Unit {
    override fun invoke() {
        onOpen(mail)
    }
}
