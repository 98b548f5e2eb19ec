/*
 * JNA callback that receives a Long callbackData and an I8 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI8 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultI8.UniffiByValue
    )
}
