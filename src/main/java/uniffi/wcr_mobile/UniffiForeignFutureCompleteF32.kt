/*
 * JNA callback that receives a Long callbackData and an F32 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteF32 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultF32.UniffiByValue
    )
}
