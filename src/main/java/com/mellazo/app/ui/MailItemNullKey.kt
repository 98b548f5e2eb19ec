/*
 * Maps every argument, of any type, to null, since Void? admits nothing else.
 */
package com.mellazo.app.ui

object MailItemNullKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
