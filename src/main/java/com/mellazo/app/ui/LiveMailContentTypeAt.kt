/*
 * Maps a list index to the content type computed for the item there.
 */
package com.mellazo.app.ui

class LiveMailContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
