/*
 * JNA callback that receives a Long callbackData and an I16 result struct by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteI16 : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultI16.UniffiByValue
    )
}
