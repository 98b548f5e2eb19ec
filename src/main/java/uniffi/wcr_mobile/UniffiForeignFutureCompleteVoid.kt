/*
 * JNA callback that receives a Long callbackData and a Void result struct passed by value.
 */
package uniffi.wcr_mobile

import com.sun.jna.Callback

internal interface UniffiForeignFutureCompleteVoid : Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureResultVoid.UniffiByValue
    )
}
