/*
 * Mirrors the native RustCallStatus struct as a JNA Structure: a status code and a buffer that
 * carries the error, if any. The callee fills it in; the predicates read the code.
 */
package uniffi.wcr_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean {
        return code == UNIFFI_CALL_SUCCESS
    }

    fun isError(): Boolean {
        return code == UNIFFI_CALL_ERROR
    }

    fun isPanic(): Boolean {
        return code == UNIFFI_CALL_UNEXPECTED_ERROR
    }

    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}
