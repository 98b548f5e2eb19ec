/*
 * JNA callback shape that takes a Long handle and returns no value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(
        handle: Long
    )
}
