/*
 * JNA callback that receives a Long callbackData and an F64 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteF64 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultF64.UniffiByValue
    )
}
