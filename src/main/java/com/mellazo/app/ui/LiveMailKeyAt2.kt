/*
 * Maps an index to the key function's result for that list item.
 */
package com.mellazo.app.ui

class LiveMailKeyAt2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
