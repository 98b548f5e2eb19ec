/*
 * Returns null for every item, so all conversation rows share one content type.
 */
package com.mellazo.app.ui

/** Default LazyColumn content type for the conversation: every item gets null. */
internal object ConversationDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
