/*
 * Maps an index to the content type of the item at that position.
 */
package com.mellazo.app.ui

class OnAirHeardContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
