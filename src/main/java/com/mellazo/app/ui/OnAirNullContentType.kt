/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.mellazo.app.ui

object OnAirNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
