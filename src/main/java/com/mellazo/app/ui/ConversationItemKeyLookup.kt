/*
 * Maps LazyColumn's index back to its ConvItem and applies the per-item key function.
 */
package com.mellazo.app.ui

/** LazyColumn item key for one conversation row, looked up by index. */
internal class ConversationItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<ConvItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
