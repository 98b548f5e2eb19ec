/*
 * JNA callback that receives a Long callbackData and a U16 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU16 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultU16.UniffiByValue
    )
}
