/*
 * JNA callback shape that takes a Long handle and returns a Long.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceClone : Callback {
    fun callback(
        handle: Long
    ): Long
}
