/*
 * JNA callback that receives a Long callbackData and a U64 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU64 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultU64.UniffiByValue
    )
}
