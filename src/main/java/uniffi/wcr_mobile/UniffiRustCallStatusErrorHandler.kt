/*
 * Turns the error buffer of a failed call into the exception that the call throws.
 */
package uniffi.wcr_mobile

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
