/*
 * A key function that ignores its argument and always returns null.
 */
package com.mellazo.app.ui

object OnAirNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
