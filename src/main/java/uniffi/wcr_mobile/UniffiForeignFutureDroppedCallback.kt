/*
 * JNA callback shape that takes a Long handle and returns nothing.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureDroppedCallback : Callback {
    fun callback(
        handle: Long
    )
}
