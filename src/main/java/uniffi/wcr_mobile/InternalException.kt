/*
 * Declares a Kotlin exception type whose only content is its message string.
 */
package uniffi.wcr_mobile

class InternalException(message: String) : kotlin.Exception(message)
