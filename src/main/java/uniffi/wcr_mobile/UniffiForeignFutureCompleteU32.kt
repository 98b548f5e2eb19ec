/*
 * JNA callback that receives a Long callbackData and a U32 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteU32 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultU32.UniffiByValue
    )
}
