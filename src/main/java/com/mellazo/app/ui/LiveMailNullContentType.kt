/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.mellazo.app.ui

object LiveMailNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
