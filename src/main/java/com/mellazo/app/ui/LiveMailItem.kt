/*
 * Renders one live-mail entry of a lazy list by index and gives the row a callback that opens that
 * mail's id.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mellazo.app.radio.LiveMail

class LiveMailItem(
    private val items: List<LiveMail>,
    private val onOpen: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val mail = items[index]
        // The action is reused across recompositions until either onOpen or mail changes.
        val open = remember(onOpen, mail) {
            LiveMailOpenAction(onOpen, mail)
        }
        LiveMailRow(mail, open)
    }
}
