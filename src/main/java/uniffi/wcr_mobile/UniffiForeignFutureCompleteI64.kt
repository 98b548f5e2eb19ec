/*
 * JNA callback that receives a Long callbackData and an I64 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI64 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultI64.UniffiByValue
    )
}
