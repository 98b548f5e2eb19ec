/*
 * Returns null for every item, so all rows share one content type.
 */
package com.mellazo.app.ui

/** Default LazyColumn content type for the chat list: every item gets null. */
internal object ChatDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
