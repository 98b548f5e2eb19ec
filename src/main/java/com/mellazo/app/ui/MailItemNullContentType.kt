/*
 * Maps every argument, of any type, to null, so all mail rows share one content type.
 */
package com.mellazo.app.ui

object MailItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
