/*
 * JNA callback that receives a Long callbackData and an I32 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI32 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultI32.UniffiByValue
    )
}
