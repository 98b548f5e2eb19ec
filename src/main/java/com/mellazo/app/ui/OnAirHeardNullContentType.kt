/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.mellazo.app.ui

object OnAirHeardNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
