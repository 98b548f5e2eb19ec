/*
 * The error handler for calls that declare no error type: a declared error is unexpected, so its
 * buffer is freed and an InternalException is returned for the caller to throw.
 */
package uniffi.wcr_mobile

internal object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
