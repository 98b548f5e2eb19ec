/*
 * Turns a list index into a key by applying key to that element.
 */
package com.mellazo.app.ui

class MailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
