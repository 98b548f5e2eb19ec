/*
 * Maps LazyColumn's index back to its Channel and returns that channel's key.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.Channel

/** LazyColumn item key for one conversation-list row, looked up by index. */
internal class ChatItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Channel>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
