/*
 * Renders one mail row of a lazy list: the element at the index is cast to Mail and drawn by
 * MailRow with an open action. The open action is remembered, so recompositions reuse one
 * MailOpenAction until onOpen or the mail instance changes.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mellazo.app.radio.Mail

class MailItemContent(
    private val items: List<*>,
    private val onOpen: (Mail) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if the index is out of range or the element is not a Mail.
        val mail: Mail = items[index] as Mail
        val openAction = remember(onOpen, mail) {
            MailOpenAction(onOpen, mail)
        }
        MailRow(mail, openAction)
    }
}
