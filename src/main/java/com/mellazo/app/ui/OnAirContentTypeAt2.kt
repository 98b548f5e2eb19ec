/*
 * Maps an index to the content type of the item at that position.
 */
package com.mellazo.app.ui

class OnAirContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
