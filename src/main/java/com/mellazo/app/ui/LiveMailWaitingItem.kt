/*
 * Renders one waiting-mail entry of a lazy list by index and hands the row a callback that
 * requests that mail.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.WaitingMail

class LiveMailWaitingItem(
    private val items: List<WaitingMail>,
    private val radio: LiveRadio
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val mail = items[index]
        // Keyed on radio and mail, so a new callback is built only when either of them changes.
        val get = remember(radio, mail) {
            WaitingMailRequest(radio, mail)
        }
        WaitingRow(mail, get)
    }
}
