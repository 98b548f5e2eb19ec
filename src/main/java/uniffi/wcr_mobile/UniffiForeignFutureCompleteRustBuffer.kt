/*
 * JNA callback that receives a Long callbackData and a RustBuffer result struct passed by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultRustBuffer.UniffiByValue
    )
}
