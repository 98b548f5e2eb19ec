/*
 * Turns a list index into a content type by applying contentType to that element.
 */
package com.mellazo.app.ui

class MailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
