/*
 * Maps LazyColumn's index back to its ConvItem and returns that item's content type.
 */
package com.mellazo.app.ui

/** LazyColumn content type for one conversation row — see [ConversationItemKeyLookup]. */
internal class ConversationItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<ConvItem>,
) : (Int) -> Any? {
    /**
     * The index must fall inside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
