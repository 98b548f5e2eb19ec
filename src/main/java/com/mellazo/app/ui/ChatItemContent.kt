/*
 * Renders one conversation-list row inside SwipeActions. All rows share one `swiped` state, which
 * holds the name of the single slid-open row or null. Taps, slide changes, clear and delete all
 * write that state. Clear and delete then pass the chat name on to radio. Each callback is
 * remembered against its inputs, so it keeps the same identity across recompositions until the
 * row's channel or its dependencies change.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mellazo.app.radio.Channel
import com.mellazo.app.radio.Radio

/** Composes one swipeable conversation-list row (or its `consoleStyle` variant). */
internal class ChatItemContent(
    private val items: List<Channel>,
    private val swiped: MutableState<String?>,
    private val onOpen: (String) -> Unit,
    private val radio: Radio,
    private val consoleStyle: Boolean,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        val open = remember(swiped, onOpen, entry) {
            {
                // While a row is swiped open, a tap dismisses the slide rather than opening the
                // chat.
                if (swiped.value != null) swiped.value = null else onOpen(entry.name)
            }
        }
        // Only one row is slid at a time; storing its own key means every other row reads "closed"
        // without any per-row bookkeeping.
        val isOpen = swiped.value == entry.name
        // Closing resets the shared state only if this row owns it. For example, with "b" open,
        // row "a" reporting closed leaves "b" open.
        val onSwipedChange = remember(swiped, entry) {
            { open: Boolean ->
                swiped.value =
                    if (open) entry.name else if (swiped.value == entry.name) null else swiped.value
            }
        }
        val onClear = remember(swiped, radio, entry) {
            {
                // Collapse the slide before acting, so no row is left open after the action.
                swiped.value = null
                radio.clearChat(entry.name)
            }
        }
        val onDelete = remember(swiped, radio, entry) {
            {
                swiped.value = null
                radio.removeChat(entry.name)
            }
        }
        SwipeActions(
            channel = entry,
            isOpen = isOpen,
            onSwipedChange = onSwipedChange,
            onClear = onClear,
            onDelete = onDelete,
        ) { if (consoleStyle) ConsoleChatRow(entry, open) else ChatRow(entry, open) }
    }
}
