/*
 * Maps LazyColumn's index back to its Channel and applies the per-item content-type function.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.Channel

/** LazyColumn content type for one conversation-list row, looked up by index. */
internal class ChatItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Channel>) : (Int) -> Any? {
    /**
     * The index must fall inside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
