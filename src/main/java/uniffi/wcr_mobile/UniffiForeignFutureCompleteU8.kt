/*
 * JNA callback that receives a Long callbackData and a U8 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU8 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultU8.UniffiByValue
    )
}
